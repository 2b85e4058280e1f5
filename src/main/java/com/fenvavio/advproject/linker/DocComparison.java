package com.fenvavio.advproject.linker;

import com.fenvavio.utils.general.Reporter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Compares two text files line by line (longest common subsequence) and shows the lines found in
 * only one of them.
 */
public class DocComparison {

	private static final int MAX_SHOWN = 20;

	/**
	 * A line found in only one of the two files.
	 */
	public static class DocComparisonDiff {
		/** The line belongs to the first file. */
		public final boolean isLhs;
		/** Its 1-based line number in that file. */
		public final int lineNo;
		public final String text;

		DocComparisonDiff(boolean isLhs, int lineNo, String text) {
			this.isLhs = isLhs;
			this.lineNo = lineNo;
			this.text = text;
		}
	}

	/**
	 * Returns the differing lines in file order, none when the files match.
	 * @param ignoreWhiteSpace blank lines and leading, trailing and repeated white space do not count
	 */
	public DocComparisonDiff[] compare(File primary, File secondary, boolean ignoreWhiteSpace) throws IOException {
		List<String> lhs = Files.readAllLines(primary.toPath(), StandardCharsets.UTF_8);
		List<String> rhs = Files.readAllLines(secondary.toPath(), StandardCharsets.UTF_8);
		List<Integer> a = lineNumbers(lhs, ignoreWhiteSpace);
		List<Integer> b = lineNumbers(rhs, ignoreWhiteSpace);
		int n = a.size(), m = b.size();
		int[][] common = new int[n + 1][m + 1];
		for (int i = n - 1; i >= 0; i--) {
			for (int j = m - 1; j >= 0; j--) {
				common[i][j] = same(lhs.get(a.get(i)), rhs.get(b.get(j)), ignoreWhiteSpace) ? common[i + 1][j + 1] + 1
						: Math.max(common[i + 1][j], common[i][j + 1]);
			}
		}
		List<DocComparisonDiff> diffs = new ArrayList<>();
		int i = 0, j = 0;
		while (i < n || j < m) {
			if (i < n && j < m && same(lhs.get(a.get(i)), rhs.get(b.get(j)), ignoreWhiteSpace)) {
				i++;
				j++;
			} else if (j >= m || (i < n && common[i + 1][j] >= common[i][j + 1])) {
				diffs.add(new DocComparisonDiff(true, a.get(i) + 1, lhs.get(a.get(i++))));
			} else {
				diffs.add(new DocComparisonDiff(false, b.get(j) + 1, rhs.get(b.get(j++))));
			}
		}
		return diffs.toArray(new DocComparisonDiff[diffs.size()]);
	}

	private static List<Integer> lineNumbers(List<String> lines, boolean ignoreWhiteSpace) {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < lines.size(); i++) {
			if (!ignoreWhiteSpace || !lines.get(i).isBlank()) {
				result.add(i);
			}
		}
		return result;
	}

	private static boolean same(String a, String b, boolean ignoreWhiteSpace) {
		return ignoreWhiteSpace ? a.trim().replaceAll("\\s+", " ").equals(b.trim().replaceAll("\\s+", " ")) //$NON-NLS-1$ //$NON-NLS-2$
				: a.equals(b);
	}

	/**
	 * Reports the differences. Headless they are logged and count as an error; otherwise the user
	 * chooses to continue (0) or to fail the build (1).
	 * @return 1 when the differences are to be treated as an error
	 */
	public int displayDifferences(String primaryName, String secondaryName, DocComparisonDiff[] diffs,
			boolean headless) {
		StringBuilder sb = new StringBuilder(
				String.format("%s and %s differ:", primaryName, secondaryName)); //$NON-NLS-1$
		for (int k = 0; k < diffs.length && (headless || k < MAX_SHOWN); k++) {
			sb.append(String.format("%n%s:%d: %s", diffs[k].isLhs ? primaryName : secondaryName, diffs[k].lineNo, //$NON-NLS-1$
					diffs[k].text.trim()));
		}
		if (!headless && diffs.length > MAX_SHOWN) {
			sb.append(String.format("%n... %d more", diffs.length - MAX_SHOWN)); //$NON-NLS-1$
		}
		if (headless) {
			Reporter.log(sb.toString());
			return 1;
		}
		int[] result = new int[1];
		Display.getDefault().syncExec(() -> result[0] = new MessageDialog(Display.getDefault().getActiveShell(),
				"Linker script comparison", null, sb.toString(), MessageDialog.WARNING, 0, "Continue", "Fail build") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						.open());
		return result[0];
	}
}
