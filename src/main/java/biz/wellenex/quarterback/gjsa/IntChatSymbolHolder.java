package biz.wellenex.quarterback.gjsa;

/**
   The parent of the symbol sets that SymbolToJava generates from
   a .symbol file with <code>[ international = true ]</code>.
 **/
public abstract class IntChatSymbolHolder extends ChatSymbolHolder {

} // class
