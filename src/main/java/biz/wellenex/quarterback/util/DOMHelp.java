package biz.wellenex.quarterback.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class DOMHelp {

	private static final class NodeListIterator
	 implements Iterator {
		private NodeList nl;
		private int pos;

		public NodeListIterator(NodeList nl) {
			this.nl=nl;
			pos=0;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		public boolean hasNext() {
			if(pos<nl.getLength())
				return true;
			else
				return false;
		}

		public Object next() {
			return nl.item(pos++);
		}

	}

	private DOMHelp() {
	}

	/**
	 * Iterates over the nodes of the given NodeList.
	 * Removing is not supported.
	 */
	public static Iterator getNodeListIterator(NodeList nl) {
		return(new NodeListIterator(nl));
	        }

	/**
	 * finds child nodes just under the given Node.
	 * Returns null if no child with the given name was found.
	 */
	public static Node findLeaf(Node n, String name) {
		Iterator it=getNodeListIterator(n.getChildNodes());
		while(it.hasNext()) {
			Node retval=(Node)it.next();
			if(retval.getNodeName().equals(name))
				return retval;
		}
		return null;
	}

	/**
	 * findLeaf for path arrays.
	 */
	public static Node findLeaf(Node n, String[] names) {
		int i=0;
		while(i<names.length&&n!=null) {
			n=findLeaf(n,names[i++]);
		}
		return n;
	}

	/**
	 * Useful for making loops a bit easier to read.
	 */
	public static boolean isNode(String nodename,Node node) {
		if(nodename.equals(node.getNodeName()))
			return true;
		else
			return false;
	}

	/**
	 * Creates an element with the given name containing the value as text, if not null.
	 */
	public static Element createSingleTextElement(Document doc,String name,String value) {
		Element retval=doc.createElement(name);
		if(value!=null)
			retval.appendChild(doc.createTextNode(value));
		return(retval);
	}

	/**
	 * Creates an EDate from a W3C type (which is not wholly compatible with ISO).
	 */
	public static EDate createEDate(String nodevalue) {
		StringTokenizer str=new StringTokenizer(nodevalue,"-T:.");
		int year=Integer.parseInt(str.nextToken());
		int month=Integer.parseInt(str.nextToken());
		int day=Integer.parseInt(str.nextToken());
		int hour=Integer.parseInt(str.nextToken());
		int minute=Integer.parseInt(str.nextToken());
		int second=Integer.parseInt(str.nextToken());
		return new EDate(year,month,day,hour,minute,second);
	}

	/**
	 * Writes a Properties object as an XML element with one "Value" child per key.
	 */
	public static Element propertiesToXML(Document doc,String elementname,Properties p) {
		Element retval=doc.createElement(elementname);
		List keys=new ArrayList(p.keySet());
		Collections.sort(keys); // keeps the output in key order.
		Iterator it=keys.iterator();
		while(it.hasNext()) {
			String key=(String)it.next();
			Element elem=createSingleTextElement(doc,"Value",p.getProperty(key));
			elem.setAttribute("Key",key);
			retval.appendChild(elem);
		}
		return(retval);
	}

	/**
	 * Recovers a properties object from an XML structure as above.
	 */
	public static Properties xmlToProperties(Element father,Properties p) {
		Iterator it=getNodeListIterator(father.getChildNodes());
		while(it.hasNext()) {
			Node n=(Node)it.next();
			if(!"Value".equals(n.getNodeName()))
				continue;
			Node firstchild=n.getFirstChild();
			String firstnodevalue=firstchild==null?"":firstchild.getNodeValue();
			String key=((Element)n).getAttribute("Key");
			p.setProperty(key,firstnodevalue);
		}
		return p;
	}

	/**
	 * Generates a new properties object.
	 */
	public static Properties xmlToProperties(Element father) {
		return xmlToProperties(father,new Properties());
	}

}
