/*
 * Stores a symmetric n×n int matrix as a jagged array holding only the cells above the diagonal.
 * Row i keeps the n-i-1 cells for columns i+1 to n-1, and get, put and add map any (row, col) pair
 * onto that upper triangle by using the smaller index as the row. The diagonal has no storage: get
 * returns -1 there, while put and add throw.
 */
package de.torvavio.sportapp.util;

/**
 * A storage efficient nxn symmetric matrix. The diagonal is undefined and not stored.
 */
public class SymmetricMatrix {

    private int _size;
    private int[][] _matrix;

    public SymmetricMatrix(int size) {

        if (size < 1) {
            throw new RuntimeException("Invalid size size=" + size);
        }
        _size = size;
        _matrix = new int[_size][];
        // Row i gets n-i-1 cells; for n=4 the rows hold 3, 2 and 1 cells.
        for (int i = _size-2; i >= 0; --i) {
            _matrix[i] = new int[_size - i - 1];
        }
        // The last row would hold zero cells, and no off-diagonal pair maps to it, so it stays
        // null.
        _matrix[_size-1] = null;
    }

    public int get(int row, int col) {

        if (row >= 0 && col >= 0 && row < _size && col < _size) {
            if (row < col) {
                // The offset inside the row is col-row-1: (1,3) reads index 1 of row 1, and (3,1)
                // reaches the same cell through the branch below.
                return _matrix[row][col - row - 1];
            }
            if (col < row) {
                return _matrix[col][row - col - 1];
            }
            // Diagonal reads return -1 instead of throwing.
            return -1;
        }
        throw new RuntimeException("Out of bounds row=" + row + " col=" + col + " size=" + _size);
    }

    public void put(int row, int col, int value) {

        if (row >= 0 && col >= 0 && row < _size && col < _size) {
            if (row == col) {
                throw new RuntimeException("Matrix has no diagonal elements");
            }
            if (row < col) {
                _matrix[row][col - row - 1] = value;
            }
            else {
                _matrix[col][row - col - 1] = value;
            }
            return;
        }
        throw new RuntimeException("Out of bounds row=" + row + " col=" + col + " size=" + _size);
    }

    public void add(int row, int col, int value) {

        if (row >= 0 && col >= 0 && row < _size && col < _size) {
            if (row == col) {
                throw new RuntimeException("Matrix has no diagonal elements");
            }
            if (row < col) {
                _matrix[row][col - row - 1] += value;
            }
            else {
                _matrix[col][row - col - 1] += value;
            }
            return;
        }
        throw new RuntimeException("Out of bounds row=" + row + " col=" + col + " size=" + _size);
    }

    @Override
    public String toString() {

        // Prints each row with its index and all n columns, so diagonal entries appear as -1.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < _size; ++i) {
            sb.append(i).append(") ");
            for (int j = 0; j < _size; ++j) {
                sb.append(' ').append(get(i, j));
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
