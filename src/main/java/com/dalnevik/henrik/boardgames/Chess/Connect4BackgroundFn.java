/*
 * Returns the same Connect4 background drawable for every (row, column) through a shared singleton
 * Function2; invoke unboxes the two Number arguments and getResId does not use them.
 */
package com.dalnevik.henrik.boardgames.Chess;

import com.chess.online.boardfree.R;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class Connect4BackgroundFn extends Lambda implements Function2
{
	public static final Connect4BackgroundFn INSTANCE;

	public final int getResId(int row, int column) {
		return R.drawable.ic_c4_bg;
	}

	Connect4BackgroundFn() {
		super(2);
	}

	static {
		INSTANCE = new Connect4BackgroundFn();
	}

	@Override
	public Object invoke(Object o, Object o2) {
		return getResId(((Number)o).intValue(), ((Number)o2).intValue());
	}
}
