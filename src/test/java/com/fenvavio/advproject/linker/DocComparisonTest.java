package com.fenvavio.advproject.linker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvavio.advproject.TestRuntime;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocComparisonTest {

	@BeforeAll
	static void boot() throws Exception {
		TestRuntime.boot();
	}

	private static List<String> diffs(File a, File b, boolean ignoreWhiteSpace) throws Exception {
		return Arrays.stream(new DocComparison().compare(a, b, ignoreWhiteSpace))
				.map(d -> (d.isLhs ? "<" : ">") + d.lineNo + ":" + d.text).toList();
	}

	/** Rule: DocComparison lists lines in one file only, white space as asked; headless that is an error. */
	@Test
	void linesInOneFileOnly(@TempDir Path tmp) throws Exception {
		File a = Files.writeString(tmp.resolve("a.ld"), "a\n  b  c\n\nd\nx\n").toFile();
		File b = Files.writeString(tmp.resolve("b.ld"), "a\nb c\ne\nd\n").toFile();
		assertEquals(List.of(">3:e", "<5:x"), diffs(a, b, true));
		assertEquals(List.of("<2:  b  c", "<3:", ">2:b c", ">3:e", "<5:x"), diffs(a, b, false));
		assertEquals(List.of(), diffs(a, a, false));
		DocComparison.DocComparisonDiff[] d = new DocComparison().compare(a, b, true);
		assertEquals(1, new DocComparison().displayDifferences("a.ld", "b.ld", d, true));
	}
}
