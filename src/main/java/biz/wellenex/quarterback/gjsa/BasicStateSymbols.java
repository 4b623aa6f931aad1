package biz.wellenex.quarterback.gjsa;

/**
   The BasicStateSymbols object holds the symbols for
   generic state types.
 **/
public final class BasicStateSymbols extends ChatSymbolHolder {
  /** The instance of this Symbol Part */
  public final static BasicStateSymbols instance=
    new BasicStateSymbols();

  /** Marks the initial state. */
  public final static int INIT=1;
  /** Marks the logging state. **/
  public final static int LOGGING=3;
  /** Marks the server administration state. **/
  public final static int SERVERADMIN=2;

  /**
     Return the number of the symbol.
     @param name  The symbol to resolve
     @return  The related number or -1
   **/
  public int symbolToNumeric(String name) {
    if (name.equals("INIT")) return INIT;
    if (name.equals("LOGGING")) return LOGGING;
    if (name.equals("SERVERADMIN")) return SERVERADMIN;

    return -1;
  }

  /**
     Return the Symbol related to the numeric Value
     @param number  The number to resolve.
     @return  The related symbol or <i>null</i>.
   **/
  public String numericToSymbol(int number) {
    switch (number) {
    case INIT : return "INIT" ;
    case LOGGING : return "LOGGING" ;
    case SERVERADMIN : return "SERVERADMIN" ;
    }
    return null;
  }

  /**
     Return a beautified name for this symbol set.
     @return  The name of the symbol set.
   **/
  public String getSymbolSetName() {
    return "BasicStateSymbols";
  }

  /**
     Return the version numbers of the symbol set for
     compatibility checks purposes.
     @return  The Version. The first element is the protocol
                family, the second the intra family version,
		the third is the increment within the intra family.
   **/
  public int[] getSymbolSetVersion() {
    return new int[]{1, 0, 0};
  }
}
