/*
 * Lists the public classes and public methods of a jar as CSV. main converts the jar with dx into
 * out/classes.dex, disassembles that with baksmali, then parses each .smali file with grep. It
 * merges the kept ObjectBeans into one map and writes out/output.csv. The three filter lists are
 * loaded from the working directory before parsing and are shared by every grep call.
 */
package com.github.valdevel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ValdeVel {
	public static void main(String[] args) {
		System.out.println("==========START==========");
		if (args.length == 0) {
			System.out.println("[ERROR] Run command with jar file argument.");
			return;
		}

		Path currentRelativePath = Paths.get("");
		String currentAbsolutePath = currentRelativePath.toAbsolutePath().toString();

		// The jar argument is taken relative to the working directory, which also holds the filter
		// files, lib and out.
		String jarFile = currentAbsolutePath + File.separator + args[0];

		if (!(new File(jarFile)).exists()) {
			System.out.println("[ERROR] Give file not available.");
			return;
		}

		List<String> packageFilterList = new ArrayList<>();
		List<String> classFilterList = new ArrayList<>();
		List<String> methodFilterList = new ArrayList<>();

		loadFilterList(currentAbsolutePath + File.separator + "package_filter.txt", packageFilterList);
		loadFilterList(currentAbsolutePath + File.separator + "class_filter.txt", classFilterList);
		loadFilterList(currentAbsolutePath + File.separator + "method_filter.txt", methodFilterList);


		// Keyed by the full .class line, so the CSV row order follows HashMap iteration, not the
		// order the files were read.
		Map<String, ObjectBean> globalClassMap = new HashMap<>(1200);

		// Convert the jar to smali.
		File outDirectory = new File(currentAbsolutePath + File.separator + "out");
		if (!outDirectory.exists()) {
			outDirectory.mkdir();
		}

		String classDexFilePath = outDirectory.getAbsolutePath() + File.separator + "classes.dex";

		// A dex file left by an earlier run must not pass for this run's.
		new File(classDexFilePath).delete();
		String[] dexCmd = {"java", "-cp", currentAbsolutePath + File.separator + "lib" + File.separator + "dx.jar", "com.android.dx.command.Main", "--dex", "--core-library", "--output=" + classDexFilePath, jarFile};
		System.out.println(String.join(" ", dexCmd));
		// commandRunner reports no failure, so success is judged only by whether the dex file now
		// exists.
		commandRunner(dexCmd);

		File classFile = new File(classDexFilePath);
		if (!classFile.exists()) {
			System.out.println("[ERROR] Unable to find class.dex file");
			return;
		}

		String smaliPath = outDirectory + File.separator + "smail";

		// Smali files left by an earlier run would be listed again.
		new DirExplorer((level, path, lfile) -> true, (level, path, lfile) -> lfile.delete()).explore(new File(smaliPath));
		String[] smaliCmd = {"java", "-jar", currentAbsolutePath + File.separator + "lib" + File.separator + "baksmali.jar", "d", classDexFilePath, "-o", smaliPath};
		System.out.println(String.join(" ", smaliCmd));
		commandRunner(smaliCmd);

		File smaliFile = new File(smaliPath);
		if (!smaliFile.exists()) {
			System.out.println("[ERROR] Unable to find smali output");
			return;
		}


		// Only files whose path ends in .smali are parsed. An IOException on one file is printed
		// and the walk goes on.
		new DirExplorer((level, path, lfile) -> path.endsWith(".smali"), (level, path, lfile) -> {
			try {
				Map<String, ObjectBean> classMap = grep(new FileReader(lfile), packageFilterList, classFilterList, methodFilterList);
				// grep returns null for filtered classes
				if (classMap != null) {
					globalClassMap.putAll(classMap);
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}).explore(smaliFile);

		StringBuilder sb = new StringBuilder();

		sb.append("package,class,type,method").append(System.getProperty("line.separator"));

		for (Map.Entry<String, ObjectBean> entry : globalClassMap.entrySet()) {
			sb.append(entry.getValue().getOutput());
		}

		try {
			BufferedWriter bwr = new BufferedWriter(new FileWriter(new File(outDirectory + File.separator + "output.csv")));
			bwr.write(sb.toString());
			bwr.flush();
			bwr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("==========END==========");
	}

	/**
	 * Each line of the file becomes one entry, unchanged. A missing or unreadable file prints an
	 * error and leaves the list empty, so nothing is filtered at that level.
	 */
	private static void loadFilterList(String filterFilePath, List<String> filterList) {
		List<String> result = null;
		try (Stream<String> lines = Files.lines(Paths.get(filterFilePath))) {
			result = lines.collect(Collectors.toList());
		} catch (IOException e) {
			System.out.println("[ERROR]" + filterFilePath + " not available.");
		}

		if (null != result) {
			filterList.addAll(result);
		}
	}

	/**
	 * Scans one smali file. Each ".class public" line creates or reuses the bean keyed by that
	 * line, and later ".method public" lines that are not constructors go to the current bean.
	 * Methods before any class line are skipped because localObjectBean is still null. If
	 * parseClass rejects the class, null is returned and the whole file is dropped.
	 */
	private static Map<String, ObjectBean> grep(Reader inReader, List<String> packageFilterList, List<String> classFilterList, List<String> methodFilterList) throws IOException {
		BufferedReader reader = null;
		Map<String, ObjectBean> outputMap = new HashMap<>(3);

		try {
			String line;
			ObjectBean localObjectBean = null;
			reader = new BufferedReader(inReader);
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(".class public")) {
					if (!outputMap.containsKey(line)) {
						localObjectBean = new ObjectBean();
						outputMap.put(line, localObjectBean);
					}
					localObjectBean = outputMap.get(line);
					if (!localObjectBean.parseClass(line, packageFilterList, classFilterList)) {
						return null;
					}
				}
				if (line.startsWith(".method public") && !line.contains("constructor") && null != localObjectBean) {
					localObjectBean.parseMethod(line, methodFilterList);
				}
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return outputMap;
	}

	private static void commandRunner(String[] cmd) {
		try {
			List<String> lcmd = new ArrayList<>(Arrays.asList(cmd));
			if (isWindows()) {
				// On Windows the command runs through cmd start /wait, so waitFor covers the
				// tool's whole run.
				lcmd.addAll(0, Arrays.asList("cmd", "/C", "start", "/wait"));
			}

			Process	process = new ProcessBuilder(lcmd).redirectErrorStream(true).start();
           	// Drains stdout, which carries the error output too, so the child cannot stall on a full
           	// pipe before waitFor.
           	BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
           	while (reader.readLine() != null) {

			}

			// Exceptions, including interruption, are printed and swallowed, so callers check the
			// tool's output files instead.
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean isWindows() {
		// Any os.name that contains "win" after lowercasing, such as "Windows 10", counts as
		// Windows.
		String OS = System.getProperty("os.name").toLowerCase();
		return OS.contains("win");
	}
}
