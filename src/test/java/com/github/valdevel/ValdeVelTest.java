/*
 * Tests the command-line tool end to end by starting it in a separate JVM whose working folder is
 * a fresh temporary folder, then comparing the sorted lines of out/output.csv with expected rows.
 * setUp links lib into that folder and packs the compiled fixture classes into x.jar. Each test
 * may add filter files or other jars, then calls run and csv. run merges error output into the
 * console text and fails unless the exit code is 0, so error cases are checked by that text and by
 * the CSV being absent.
 */
package com.github.valdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool as a user does, in a working folder that holds a link to lib/ and a jar made of
 * the classes in the fixture package.
 */
public class ValdeVelTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Path work;

	private Path classes;

	@Before
	public void setUp() throws Exception {
		// A space in the working folder's path must reach dx and baksmali as part of one argument.
		work = folder.newFolder("my work").toPath();
		// Paths.get("lib") resolves against the test JVM's own current folder, and the link lets
		// the child process, which runs inside work, reach that same folder.
		Files.createSymbolicLink(work.resolve("lib"), Paths.get("lib").toAbsolutePath());
		// Entries are named relative to this root so they keep package paths such as
		// fixture/a/Shape.class.
		classes = Paths.get(ValdeVelTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(work.resolve("x.jar")));
				Stream<Path> files = Files.walk(classes.resolve("fixture"))) {
			for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
				// Jar entry names need '/', so on a platform using '\' the name
				// fixture\a\Shape.class becomes fixture/a/Shape.class.
				jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
				jar.write(Files.readAllBytes(file));
			}
		}
	}

	@Test
	public void listsPublicApi() throws Exception {
		String console = run("x.jar");
		for (String name : new String[] {"package", "class", "method"}) {
			assertTrue(console, console.contains(name + "_filter.txt not available."));
		}
		// Both sides are sorted, so row order in the output does not matter, but duplicates do:
		// the area row must appear twice.
		assertEquals(sorted("package,class,type,method",
				"\"fixture.a\",\"Shape\",\"class\",\"area\"",
				"\"fixture.a\",\"Shape\",\"class\",\"area\"",
				"\"fixture.a\",\"Shape\",\"class\",\"unit\"",
				"\"fixture.a\",\"Kind\",\"enum\",\"values\"",
				"\"fixture.a\",\"Kind\",\"enum\",\"valueOf\"",
				"\"fixture.a\",\"Named\",\"interface\",\"name\"",
				"\"fixture.b\",\"Empty\",\"class\""), csv());
	}

	@Test
	public void filtersRows() throws Exception {
		Files.write(work.resolve("package_filter.txt"), Arrays.asList("fixture.b"));
		Files.write(work.resolve("class_filter.txt"), Arrays.asList("Named", "fixture.a.Kind"));
		// Together these filters drop fixture.b, Named, Kind and Shape's area rows, which leaves
		// only Shape's unit row.
		Files.write(work.resolve("method_filter.txt"), Arrays.asList("fixture.a.Shape/area"));
		assertFalse(run("x.jar").contains("not available."));
		assertEquals(sorted("package,class,type,method", "\"fixture.a\",\"Shape\",\"class\",\"unit\""), csv());
	}

	@Test
	public void missingJarWritesNoCsv() throws Exception {
		assertTrue(run("none.jar").contains("[ERROR] Give file not available."));
		assertFalse(Files.exists(work.resolve("out/output.csv")));
	}

	@Test
	public void jarThatDxRefusesWritesNoCsv() throws Exception {
		// The dex file of an earlier run must not pass for this run's.
		run("x.jar");
		// Without this deletion, a CSV left by the first run would hide whether the bad run wrote
		// one.
		Files.delete(work.resolve("out/output.csv"));
		Files.write(work.resolve("bad.jar"), Arrays.asList("not a jar"));
		assertTrue(run("bad.jar").contains("[ERROR] Unable to find class.dex file"));
		assertFalse(Files.exists(work.resolve("out/output.csv")));
	}

	@Test(timeout = 60000)
	public void manyDxWarningsDoNotStallTheRun() throws Exception {
		// Each copy of the anonymous class, with its EnclosingMethod attribute renamed, makes dx print
		// a long warning: 200 of them fill a pipe that nobody reads.
		String anonymous = new String(Files.readAllBytes(classes.resolve("fixture/b/Hidden$1.class")), StandardCharsets.ISO_8859_1);
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(work.resolve("warn.jar")))) {
			// Three-digit numbers make "fixture/b/Hid" + i as long as "fixture/b/Hidden" (16
			// chars), and XnclosingMethod is as long as EnclosingMethod, so the length prefixes
			// stored in the class file stay valid.
			for (int i = 100; i < 300; i++) {
				jar.putNextEntry(new JarEntry("fixture/b/Hid" + i + "$1.class"));
				jar.write(anonymous.replace("fixture/b/Hidden", "fixture/b/Hid" + i).replace("EnclosingMethod", "XnclosingMethod").getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		// Smali files of an earlier run must not be listed again.
		run("x.jar");
		run("warn.jar");
		assertEquals(Arrays.asList("package,class,type,method"), csv());
	}

	private String run(String jarName) throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		String classPath = new File(ValdeVel.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		Process process = new ProcessBuilder(java, "-cp", classPath, ValdeVel.class.getName(), jarName)
				.directory(work.toFile()).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so the child never blocks on a full pipe.
		String console = read(process.getInputStream());
		assertEquals(console, 0, process.waitFor());
		return console;
	}

	private List<String> csv() throws IOException {
		return Files.readAllLines(work.resolve("out/output.csv")).stream().sorted().collect(Collectors.toList());
	}

	private static List<String> sorted(String... lines) {
		return Arrays.stream(lines).sorted().collect(Collectors.toList());
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toString();
	}
}
