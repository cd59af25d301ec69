/*
 * Returns the same tic-tac-toe cell drawable for every (row, column) through a shared singleton
 * Function2; invoke unboxes the two Number arguments and getResId does not use them.
 */
package com.dalnevik.henrik.boardgames.Chess;

import com.chess.online.boardfree.R;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class TicTacToeBackgroundFn extends Lambda implements Function2
{
	public static final TicTacToeBackgroundFn INSTANCE;

	public final int getResId(int row, int column) {
		return R.drawable.background_cell_tic;
	}

	TicTacToeBackgroundFn() {
		super(2);
	}

	static {
		INSTANCE = new TicTacToeBackgroundFn();
	}

	@Override
	public Object invoke(Object o, Object o2) {
		return getResId(((Number)o).intValue(), ((Number)o2).intValue());
	}
}
