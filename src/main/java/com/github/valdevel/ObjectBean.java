/*
 * Holds one class parsed from smali declaration lines and turns it into CSV rows. parseClass must
 * run first on the class line: it sets the name, package and type and reports whether a filter
 * rejects the class. parseMethod then uses cPackage and cName to build its filter key and appends
 * each kept method name. getOutput writes one row per method.
 */
package com.github.valdevel;

import java.util.ArrayList;
import java.util.List;

public class ObjectBean {
	private String cPackage;
	private String cType;
	private String cName;
	private List<String> methodList = new ArrayList<>(20);

	public List<String> getMethodList() {
		return methodList;
	}

	public void setMethodList(List<String> methodList) {
		this.methodList = methodList;
	}

	public String getcPackage() {
		return cPackage;
	}

	public void setcPackage(String cPackage) {
		this.cPackage = cPackage;
	}

	public String getcType() {
		return cType;
	}

	public void setcType(String cType) {
		this.cType = cType;
	}

	public String getcName() {
		return cName;
	}

	public void setcName(String cName) {
		this.cName = cName;
	}

	/**
	 * Takes the last space-separated token as the class path, so for "Lcom/a/Foo;" cName is "Foo"
	 * and cPackage is "com.a". A simple-name entry in classFilterList rejects the class before the
	 * package is worked out, and a qualified entry such as "com.a.Foo" is checked at the end.
	 * Returns false when any filter rejects the class.
	 */
	public boolean parseClass(String inputString, List<String> packageFilterList, List<String> classFilterList) {
		String[] dataArray = inputString.split(" ");
		String classPath = dataArray[dataArray.length - 1];
		int delimiterIndex = classPath.lastIndexOf("/");

		if (-1 != delimiterIndex) {
			cName = classPath.substring(delimiterIndex + 1).replace(";", "");
		} else {
			// A class in the default package: "LFoo;" gives cName "Foo" and cPackage "".
			cName = classPath.substring(1).replace(";", "");
		}

		if (classFilterList.contains(cName)) {
			return false;
		}

		if (-1 != delimiterIndex) {
			classPath = classPath.substring(0, delimiterIndex).replace("/", ".");
			if (classPath.startsWith("L")) {
				classPath = classPath.substring(1);
			}
		} else {
			classPath = "";
		}

		String type = dataArray[2];
		if ("interface".equals(type)) {
			cType = "interface";
		} else if ("enum".equals(type)) {
			cType = "enum";
		} else if (dataArray.length >= 4 && "enum".equals(dataArray[3])) {
			cType = "enum";
		} else {
			cType = "class";
		}

		cPackage = classPath;

		if (packageFilterList.contains(cPackage)) {
			return false;
		}

		if (classFilterList.contains(cPackage + "." + cName)) {
			return false;
		}

		return true;
	}

	public void parseMethod(String inputString, List<String> methodFilterList) {
		String[] dataArray = inputString.split(" ");
		String methodName = dataArray[dataArray.length - 1];
		// From "getName()Ljava/lang/String;" this keeps "getName", so the filter key becomes
		// "com.a.Foo/getName".
		methodName = methodName.substring(0, methodName.indexOf("("));
		if (!methodFilterList.contains(cPackage + '.' + cName + "/" + methodName)) {
			methodList.add(methodName);
		}
	}

	/**
	 * Writes quoted columns for package, class, type and method. A class with no kept methods gets
	 * a single three-column row.
	 */
	public String getOutput() {
		StringBuilder sb = new StringBuilder();
		if (!methodList.isEmpty()) {
			methodList.forEach(
					singleMethod -> sb.append("\"").append(cPackage).append("\",\"").append(cName).append("\",\"").append(cType).append("\",\"").append(singleMethod).append("\"").append(System.getProperty("line.separator"))
			);
		} else {
			sb.append("\"").append(cPackage).append("\",\"").append(cName).append("\",\"").append(cType).append("\"").append(System.getProperty("line.separator"));
		}
		return sb.toString();
	}
}
