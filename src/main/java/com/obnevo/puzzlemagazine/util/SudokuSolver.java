package com.obnevo.puzzlemagazine.util;

/**
 * Solves a classic sudoku by backtracking, always trying the empty cell with the fewest
 * candidates first. The matrix is matrix[x][y], N by N, 0 for an empty cell; boxes are as near to
 * square as N allows (3x3 for 9, 3 wide and 2 high for 6).
 */
public class SudokuSolver {
	/**
	 * Fills the empty cells in place and returns true, or returns false (leaving the matrix as
	 * it was) when the givens clash or have no solution.
	 */
	public static boolean solve(int[][] matrix) {
		int n = matrix.length;
		int boxH = (int) Math.sqrt(n);
		while (n % boxH != 0)
			boxH--;
		int boxW = n / boxH;
		int[] rows = new int[n], cols = new int[n], boxes = new int[n];
		for (int x = 0; x < n; x++) {
			for (int y = 0; y < n; y++) {
				int v = matrix[x][y];
				if (v == 0)
					continue;
				if (v < 0 || v > n)
					return false;
				int bit = 1 << v;
				int b = (y / boxH) * boxH + x / boxW;
				if (((rows[y] | cols[x] | boxes[b]) & bit) != 0)
					return false;
				rows[y] |= bit;
				cols[x] |= bit;
				boxes[b] |= bit;
			}
		}
		return search(matrix, n, boxW, boxH, rows, cols, boxes);
	}

	private static boolean search(int[][] matrix, int n, int boxW, int boxH, int[] rows, int[] cols, int[] boxes) {
		int all = (1 << (n + 1)) - 2;
		int bestX = -1, bestY = -1, bestFree = 0, bestCount = n + 1;
		for (int x = 0; x < n; x++) {
			for (int y = 0; y < n; y++) {
				if (matrix[x][y] != 0)
					continue;
				int free = all & ~(rows[y] | cols[x] | boxes[(y / boxH) * boxH + x / boxW]);
				int count = Integer.bitCount(free);
				if (count == 0)
					return false;
				if (count < bestCount) {
					bestX = x;
					bestY = y;
					bestFree = free;
					bestCount = count;
				}
			}
		}
		if (bestX == -1)
			return true;
		int b = (bestY / boxH) * boxH + bestX / boxW;
		for (int v = 1; v <= n; v++) {
			int bit = 1 << v;
			if ((bestFree & bit) == 0)
				continue;
			matrix[bestX][bestY] = v;
			rows[bestY] |= bit;
			cols[bestX] |= bit;
			boxes[b] |= bit;
			if (search(matrix, n, boxW, boxH, rows, cols, boxes))
				return true;
			rows[bestY] &= ~bit;
			cols[bestX] &= ~bit;
			boxes[b] &= ~bit;
		}
		matrix[bestX][bestY] = 0;
		return false;
	}
}
