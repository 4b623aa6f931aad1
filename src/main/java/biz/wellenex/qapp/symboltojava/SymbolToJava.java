/*
 * Generates Java source files from .symbol files found in a source tree. A file is regenerated
 * only when its generated file is missing, empty, older than its source, or stamped with an older
 * generator version. The base directory and the package name together set packagedir, against
 * which symbolToJava and isSymbolToJavaNeeded resolve file names. So the package name must be set
 * for a directory before its files are handled; scanDirRecursively does this for each directory,
 * and scanSourceTree restores the earlier settings afterwards. Each .symbol file is parsed line by
 * line into name-value pairs and flags, then written out as a class of int constants with lookups
 * in both directions.
 */
package biz.wellenex.qapp.symboltojava;

import biz.wellenex.quarterback.util.VersionUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class creates .java sources for ChatSymbolHolder descendants from
 * a special .symbol file format.
 */
public class SymbolToJava {

	// Generated files carrying an older version than this one
	// are regenerated.

	public final static String VERSIONSTRING="0.9.6";

	private final static String SYMBOL_EXT=".symbol", JAVA_EXT=".java";
	/**
	 * Accepted lines are "[international = true]", "[keylist=false]", "[version = 1.2.3]", lines
	 * starting with //, and symbol lines such as "FOO = -3" or "FOO 3"; \p{Blank} allows spaces or
	 * tabs around each part. versioninjava reads the generator version back from the first line of
	 * a generated file.
	 */
	private final static Pattern
		intconfigline=Pattern.compile("^\\[\\p{Blank}*international\\p{Blank}*=\\p{Blank}*(true|false)\\p{Blank}*\\]$"),
		keyconfigline=Pattern.compile("^\\[\\p{Blank}*keylist\\p{Blank}*=\\p{Blank}*(true|false)\\p{Blank}*\\]$"),
		verconfigline=Pattern.compile("^\\[\\p{Blank}*version\\p{Blank}*=\\p{Blank}*(\\p{Digit}+)\\p{Blank}*\\.\\p{Blank}*(\\p{Digit}+)\\p{Blank}*\\.\\p{Blank}*(\\p{Digit}+)\\p{Blank}*\\]$"),
		commentline=Pattern.compile("^//.*$"),
		symbolline=Pattern.compile("^([\\p{Alnum}_]+)\\p{Blank}*(?:=|\\p{Blank})\\p{Blank}*(-?\\p{Digit}+)$"),
		versioninjava=Pattern.compile("v(\\p{Digit}+\\.\\p{Digit}+\\.\\p{Digit}+)");

	private File basedir;

	private String packagename;

	/**
	 * Stays null until both the base directory and the package name are set; an empty package name
	 * means the base directory itself.
	 */
	private File packagedir;

	public void setBaseDir(File basedir) {
		this.basedir=basedir;
		evalPackageDir();
	}

	public File getBaseDir() {
		return basedir;
	}

	public void setPackageName(String packagename) {
		this.packagename=packagename;
		evalPackageDir();
	}

	public String getPackageName() {
		return packagename;
	}

	/**
	 * For base src and package a.b this yields src/a/b, using the platform's separator.
	 */
	private void evalPackageDir() {
		if (basedir==null || packagename==null) {
			packagedir=null;
			return;
		}

		if (packagename.length()==0)
			packagedir=basedir;
		else
			packagedir=new File(basedir,packagename.replace('.',File.separatorChar));

	}

	public void symbolToJava(String filebase) throws IOException {
		// A package name must be set beforehand; the dot is left out for the default package.
		System.out.println("Converting "+packagename+(packagename.length()>0 ? "." : "")+filebase);
		{
			boolean international=false, keylist=false;
			int[] version=(int[])null;
			Map items=new HashMap();

			Matcher m;

			{
				BufferedReader br=new BufferedReader(new FileReader(new File(packagedir,filebase+SYMBOL_EXT)));
				String s; while ((s=br.readLine())!=null) {

					// Symbol lines are tried first. Lines matching no pattern are skipped
					// silently, and a repeated symbol name keeps its last value because the map
					// entry is overwritten. Values stay strings and are written out as they are.
					if (s.length()==0)
						continue;

					if ((m=symbolline.matcher(s)).matches()) {
						items.put(m.group(1),m.group(2));
						continue;
					}

					if ((m=commentline.matcher(s)).matches())
						continue;

					if ((m=intconfigline.matcher(s)).matches()) {
						international=Boolean.valueOf(m.group(1)).booleanValue();
						continue;
					}

					if ((m=keyconfigline.matcher(s)).matches()) {
						keylist=Boolean.valueOf(m.group(1)).booleanValue();
						continue;
					}

					if ((m=verconfigline.matcher(s)).matches()) {
						version=new int[] {
							Integer.parseInt(m.group(1)),
							Integer.parseInt(m.group(2)),
							Integer.parseInt(m.group(3))
							};
						continue;
					}
				}

				br.close();

			}

			// The international flag picks IntChatSymbolHolder instead of ChatSymbolHolder as the
			// superclass.
			String parentclass=(international ? "Int" : "")+"ChatSymbolHolder";

			{
				PrintWriter pw=new PrintWriter(new FileWriter(new File(packagedir,filebase+JAVA_EXT)));

				// The "v" plus version on this first line is what isSymbolToJavaNeeded later reads
				// back.
				pw.println(
					"// Created from "+filebase+SYMBOL_EXT+" by SymbolToJava v"
					+VERSIONSTRING
					);
				pw.println("// ************************************************************************************");
				pw.println("// *** YOU MUST NOT EDIT THIS FILE!!! Apply all changes to the .symbol source file! ***");
				pw.println("// ************************************************************************************");
				if (packagename.length()>0) pw.println("package "+packagename+";");
				pw.println("import biz.wellenex.quarterback.gjsa."+parentclass+";");
				if (keylist)
					pw.println("import biz.wellenex.quarterback.util.QuickIntArray;");
				pw.println("public final class "+filebase+" extends "+parentclass+" {");
				pw.println("public final static "+filebase+" instance=new "+filebase+"();");

				// Sorting the names keeps the generated output the same from run to run, whatever
				// the HashMap order.
				List keys=new ArrayList(items.keySet());
				Collections.sort(keys);

				for (Iterator it=keys.iterator(); it.hasNext(); ) {
					String key=(String)it.next();
					pw.println("public final static int "+key+" = "+items.get(key)+";");
				}

				pw.println("public int symbolToNumeric(String symbol) {");
				for (Iterator it=keys.iterator(); it.hasNext(); ) {
					String key=(String)it.next();
					pw.println("if (symbol.equals(\""+key+"\")) return "+key+";");
				}
				pw.println("return -1;");
				pw.println("}");

				pw.println("public String numericToSymbol(int numeric) {");
				pw.println("switch (numeric) {");
				for (Iterator it=keys.iterator(); it.hasNext(); ) {
					String key=(String)it.next();
					pw.println("case "+key+": return \""+key+"\";");
				}
				pw.println("}");
				pw.println("return null;");
				pw.println("}");
				pw.println("public String getSymbolSetName() { return \""+filebase+"\"; }");
				// Without a version line the generated class reports 0,0,0.
				pw.println("public int[] getSymbolSetVersion() { return new int[] {"+(version==null ? "0,0,0" : version[0]+","+version[1]+","+version[2])+"}; }");
				if (keylist) {
					pw.println("private final static int[] allsymbols=new int[] {");
					StringBuffer sb=new StringBuffer();
					for (Iterator it=keys.iterator(); it.hasNext(); ) {
						sb.append(it.next()).append(",");
						// Names are written in lines of a little over 60 characters; the comma
						// left after the last name is legal in a Java array initializer.
						if (sb.length()>60) {
							pw.println(sb.toString());
							sb.delete(0,sb.length());
						}
					}
					if (sb.length()>0) pw.println(sb.toString());
					pw.println("};");
					// The generated getter hands out a copy, so callers cannot change the shared
					// array.
					pw.println("public final int[] getAllSymbols() { int[] rv=new int[allsymbols.length]; System.arraycopy(allsymbols,0,rv,0,allsymbols.length); return rv; }");
					pw.println("public final QuickIntArray getAllSymbolsQIA() { return new QuickIntArray(allsymbols); }");
				}
				pw.println("}");
				pw.close();
			}
		}

	}

	private boolean isSymbolToJavaNeeded(String filebase) {
		File symbolfile=new File(packagedir,filebase+SYMBOL_EXT);
		File javafile=new File(packagedir,filebase+JAVA_EXT);

		// Generation will be needed if there is no file, if the version string is unparseable, if the
		// version is older, or if the symbol file is newer than the generated file.

		if (!javafile.exists() || javafile.length()==0 || javafile.lastModified()<symbolfile.lastModified())
			return true;

		// Only the first line is checked. If readLine returns null, the matcher call throws
		// NullPointerException, which counts as needing regeneration, as does any read failure.
		// Otherwise regeneration follows when compareVersions gives a positive result for
		// VERSIONSTRING against the recorded version.
		try {
			BufferedReader br=new BufferedReader(new FileReader(new File(packagedir,filebase+JAVA_EXT)));
			Matcher m=versioninjava.matcher(br.readLine());
			br.close();
			if (m.find()) {
				String ver=m.group(1);
				return VersionUtilities.compareVersions(VERSIONSTRING,ver)>0;
			} else
				return true;
		} catch (NullPointerException npe) {
			return true;
		} catch (IOException ioe) {
			return true;
		}

	}

	/**
	 * This directory's files are handled before descending, because recursion changes the package
	 * name and these files must be resolved against this directory's package. CVS folders and
	 * names starting with a dot are skipped; a subdirectory b under package a is scanned as
	 * package a.b.
	 */
	private void scanDirRecursively(File dir, String packagename) throws IOException {
		List subdirs=new LinkedList();
		setPackageName(packagename);
		for (Iterator it=Arrays.asList(dir.listFiles()).iterator(); it.hasNext(); ) {
			File f=(File)it.next();
			if ("CVS".equals(f.getName()) || f.getName().startsWith("."))
				continue;
			if (f.isDirectory())
				subdirs.add(f);
			if (f.getName().endsWith(SYMBOL_EXT)) {
				String filebase=f.getName();
				// Cutting off the last extension turns Foo.symbol into Foo, which becomes the
				// class name.
				filebase=filebase.substring(0,filebase.lastIndexOf('.'));
				if (isSymbolToJavaNeeded(filebase))
					symbolToJava(filebase);
			}
		}
		for (Iterator it=subdirs.iterator(); it.hasNext(); ) {
			File d=(File)it.next();
			scanDirRecursively(d,packagename+(packagename.length()==0 ? "" : ".")+d.getName());
		}
	}

	/**
	 * Saves and then restores the base directory and package name, so the caller's settings are
	 * back in place after a scan that completes.
	 */
	public void scanSourceTree(File basedir) throws IOException {
		File oldbasedir=getBaseDir();
		String oldpackagename=getPackageName();
			setBaseDir(basedir);
			scanDirRecursively(basedir,"");
		setBaseDir(oldbasedir);
		setPackageName(oldpackagename);
	}

	public static void main(String[] args) {

		SymbolToJava stj=new SymbolToJava();
		try {
			// With no arguments the current working directory is scanned; otherwise each argument
			// is scanned in turn, and an IOException stops the remaining ones.
			if (args.length==0) {
				stj.scanSourceTree(new File("").getAbsoluteFile());
				return;
			}
			for (int i=0; i<args.length; i++)
				stj.scanSourceTree(new File(args[i]).getAbsoluteFile());
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
