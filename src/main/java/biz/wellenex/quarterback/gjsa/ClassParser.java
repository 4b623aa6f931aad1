package biz.wellenex.quarterback.gjsa;

/** Converts objects of one class to and from their GJSA text form <code>id(content)</code>. */
public interface ClassParser {

	/** @return the content for obj, or <i>null</i> if obj is not of this parser's class */
	public String obj2Str (Object obj);

	/** @return the object read from the content */
	public Object str2Obj (Str2ObjParamParser sopp);

	/** @return the lower case identifier */
	public String getID ();

}
