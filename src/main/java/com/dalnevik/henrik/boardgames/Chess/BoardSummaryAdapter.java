/*
 * Shows a game's history in a RecyclerView, one item per stored BoardState, each item a miniature
 * board with a "Move #n" label. onBindViewHolder empties two LinearLayout containers,
 * ll_summary_bg and ll_summary_fg, then picks a builder by the game-type string. Each builder adds
 * one horizontal row layout per board row and one view per cell. A cell's background drawable
 * comes from a (row, column) → resource function, and its piece image from the integer in
 * BoardState.getBoard(). Chess and Connect4 also fill the foreground container with a second grid
 * built without piece data, from a different function. A flipped game is drawn rotated 180°.
 */
package com.dalnevik.henrik.boardgames.Chess;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.chess.online.boardfree.R;
import com.dalnevik.henrik.boardgames.Helpclasses.BoardState;
import com.dalnevik.henrik.boardgames.Helpclasses.Game;
import com.dalnevik.henrik.boardgames.Sudoku.SudokuCellView;
import com.dalnevik.henrik.boardgames.ViewExtensions;

import kotlin.Pair;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class BoardSummaryAdapter extends RecyclerView.Adapter<BoardSummaryAdapter.SummaryViewHolder> {

	/**
	 * Both getItemCount and every bind read game.getStates() directly, so the list size and the
	 * positions handed out by the RecyclerView must stay consistent with it.
	 */
	private final Game game;

	public BoardSummaryAdapter(Game game) {
		this.game = game;
	}

	@Override
	public SummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView attaches item views itself; passing
		// parent still lets the inflated root use the parent's layout params.
		final View inflatedView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_summary, parent, false);

		return new SummaryViewHolder(inflatedView);
	}

	/**
	 * Position is 0-based, so the first state is labelled "Move #1". Both containers are emptied
	 * first because a recycled holder still holds the rows of the board it showed last; without
	 * this, new rows would be appended below the old ones.
	 */
	@Override
	public void onBindViewHolder(SummaryViewHolder holder, final int position) {
		((TextView) holder.itemView.findViewById(R.id.txt_summary_turn))
				.setText("Move #" + (position + 1));

		((LinearLayout) holder.itemView.findViewById(R.id.ll_summary_bg)).removeAllViews();
		((LinearLayout) holder.itemView.findViewById(R.id.ll_summary_fg)).removeAllViews();

		// A game type that matches no case leaves both containers empty, so the item shows only
		// its label.
		switch (game.getGameType()) {
			// The background drawable is cleared here because a holder last bound to a Chess or
			// Checkers item would still carry the wood drawable.
			case "Tictactoe":
				(holder.itemView
						.findViewById(R.id.ll_summary_bg)).setBackground(null);


				Function2<Integer, Integer, Integer> ticTacToeBg =
						getTicTacToeBackground();
				LinearLayout summaryBg = (LinearLayout) holder.itemView.findViewById(R.id.ll_summary_bg);
				BoardState ticTacToeBgState = game.getStates().get(position);
				// The builder reads a fixed 12×12 range, so this state's board array must be at
				// least 12 rows by 12 columns or indexing throws.
				buildTwelveByTwelveBoard(summaryBg, ticTacToeBg, ticTacToeBgState);
				break;
			case "Sudoku":
				(holder.itemView
						.findViewById(R.id.ll_summary_bg)).setBackground(null);


				Function2<Integer, Integer, Integer> sudokuBg =
						getSudokuBackground();
				LinearLayout sudokuBgContainer = (LinearLayout) holder.itemView.findViewById(R.id.ll_summary_bg);
				BoardState sudokuBgState = game.getStates().get(position);
				buildSudokuBoard(sudokuBgContainer, sudokuBg, sudokuBgState);
				break;
			case "Reversi":
				(holder.itemView
						.findViewById(R.id.ll_summary_bg)).setBackground(null);


				Function2<Integer, Integer, Integer> reversiBg =
						getReversiBackground();
				LinearLayout reversiBgContainer = (LinearLayout) holder.itemView.findViewById(R.id.ll_summary_bg);
				BoardState reversiBgState = game.getStates().get(position);
				buildReversiBoard(reversiBgContainer, reversiBg, reversiBgState);
				break;
			case "Connect4" :
				(holder.itemView
						.findViewById(R.id.ll_summary_bg)).setBackground(null);

				Function2<Integer, Integer, Integer> connect4Bg =
						getConnect4Background();
				LinearLayout innerBgContainer= (LinearLayout) holder.itemView.findViewById(R.id.ll_summary_bg);
				BoardState bgState = game.getStates().get(position);
				// The 6×7 background grid gets each cell's Connect4 background drawable and the
				// piece image for that cell's value.
				buildConnect4Board(innerBgContainer, 6, 7, connect4Bg, bgState);


				Function2<Integer, Integer, Integer> connect4Fg =
						getConnect4Foreground();
				LinearLayout innerFgContainer = (LinearLayout) holder.itemView.findViewById(R.id.ll_summary_fg);
				// The state is null, so this grid carries only the foreground drawable in every
				// cell and no pieces.
				buildConnect4Board(innerFgContainer, 6, 7, connect4Fg, null);
				break;

			// The wood drawable sits behind the cell grid. Light squares get the white cell
			// drawable and dark squares the transparent one.
			case "Chess" : (holder.itemView
					.findViewById(R.id.ll_summary_bg)).setBackground(ContextCompat.getDrawable(holder.getContext(), R.drawable.ic_wood));

				Function2<Integer, Integer, Integer> chessCellColors = getCheckersBackground();

				LinearLayout chessBgContainer = (LinearLayout) holder.itemView.findViewById(R.id.ll_summary_bg);
				BoardState checkersBgState = game.getStates().get(position);
				// Pieces come from this background pass, which maps the chess codes through
				// getChessPieceRes.
				buildChessBoard(chessBgContainer, chessCellColors,game.isFlipped(), checkersBgState);


				LinearLayout chessFgContainer = (LinearLayout) holder.itemView.findViewById(R.id.ll_summary_fg);
				BoardState checkersFgState = game.getStates().get(position);
				// The foreground pass has no piece data. Its per-cell drawable comes from a
				// CellHighlighter built on the same state, so only the check or last-move squares
				// differ.
				buildChessBoard(chessFgContainer, createCellHighlighter(checkersFgState), game.isFlipped(), null);

				break;

			// Checkers builds only the background layer. The foreground container stays empty from
			// the clearing at the top of the method.
			case "Checkers" : (holder.itemView
					.findViewById(R.id.ll_summary_bg)).setBackground(ContextCompat.getDrawable(holder.getContext(), R.drawable.ic_wood));

				Function2<Integer, Integer, Integer> checkersCellColors = getCheckersBackground();

				LinearLayout checkersBgContainer = (LinearLayout) holder.itemView.findViewById(R.id.ll_summary_bg);
				BoardState checkersState = game.getStates().get(position);
				buildCheckersBoard(checkersBgContainer, checkersCellColors,game.isFlipped(), checkersState);
				break;

			default:

				break;
		}
	}

	@Override
	public int getItemCount() {
		// One list item per recorded board state.
		return game.getStates().size();
	}

	/**
	 * Adapts getCellColor to Kotlin's two-argument function type so the board builders can call
	 * it. It is an inner class because it uses the adapter's isDarkSquare.
	 */
	private final class CheckersCellColor extends Lambda implements Function2 {
		CheckersCellColor() {
			super(2);
		}

		/**
		 * Example: (0,0) has an even column and an even row, so it is not dark and gets the white
		 * drawable. (0,1) has an odd column and an even row, so it is dark and gets the
		 * transparent drawable.
		 */
		public final int getCellColor(int row, int col) {

			int cellColor = R.drawable.background_cell_checkers_white;
			if (isDarkSquare(row, col)) {
				cellColor = R.drawable.background_cell_checkers_transparent;
			}

			return cellColor;
		}

		@Override
		public Object invoke(Object o, Object o2) {
			// Both arguments are unboxed from Number. The builders pass autoboxed Integers, so
			// this works; any non-Number argument throws ClassCastException.
			return getCellColor(((Number) o).intValue(), ((Number) o2).intValue());
		}
	}

	/**
	 * Keeps the item view's Context so onBindViewHolder can resolve drawables without looking it
	 * up each time.
	 */
	public static final class SummaryViewHolder extends RecyclerView.ViewHolder {

		private Context context;

		public SummaryViewHolder(View v) {
			super(v);
			context = v.getContext();
		}

		public final Context getContext() {
			return context;
		}
	}

	/**
	 * The fixed-background functions are shared singletons because they hold no state.
	 */
	public final Function2<Integer, Integer, Integer> getTicTacToeBackground() {
		return TicTacToeBackgroundFn.INSTANCE;
	}

	/**
	 * A new instance is created on each call, once per bind of a Chess or Checkers item.
	 */
	public final Function2<Integer, Integer, Integer> getCheckersBackground() {
		return new BoardSummaryAdapter.CheckersCellColor();
	}

	public final Function2<Integer, Integer, Integer> getConnect4Background() {

		return Connect4BackgroundFn.INSTANCE;
	}

	public final Function2<Integer, Integer, Integer> getConnect4Foreground() {

		return Connect4ForegroundFn.INSTANCE;
	}

	/**
	 * A new highlighter is needed per bind because it captures the state it highlights.
	 */
	public final Function2<Integer, Integer, Integer> createCellHighlighter(BoardState state) {
		return new BoardSummaryAdapter.CellHighlighter(state);
	}

	public final Function2<Integer, Integer, Integer> getReversiBackground() {
		return ReversiBackgroundFn.INSTANCE;
	}

	public final Function2<Integer, Integer, Integer> getSudokuBackground() {
		return SudokuBackgroundFn.INSTANCE;
	}

	/**
	 * 1 and 2 map to the two player drawables. Any other value, including 0 for an empty cell,
	 * maps to the transparent color resource.
	 */
	public final int getConnect4PieceRes(int cellData) {
		int resId;
		switch (cellData) {
			case 1:
				resId = R.drawable.ic_player1_connect4;
				break;
			case 2:
				resId = R.drawable.ic_player2_connect4;
				break;
			default:
				resId = R.color.transparent;
		}
		return resId;
	}

	/**
	 * 1 and 2 are the plain discs, 11 and 22 their king drawables, and any other value is
	 * transparent.
	 */
	public final int getCheckersPieceRes(int cellData) {
		int resId;
		switch (cellData) {
			case 1:
				resId = R.drawable.ic_disc_default;
				break;
			case 2:
				resId = R.drawable.ic_disc_black;
				break;
			case 11:
				resId = R.drawable.ic_disc_default_king;
				break;
			case 22:
				resId = R.drawable.ic_disc_black_king;
				break;
			default:
				resId = R.color.transparent;
		}
		return resId;
	}

	/**
	 * Values 1 and 10–14 select the ic_white_* drawables, and 2 and 20–24 the ic_black_* ones. Any
	 * other value, such as 0, is transparent.
	 */
	public final int getChessPieceRes(int cellData) {
		int resId;
		switch (cellData) {
			case 10:
				resId = R.drawable.ic_white_tower;
				break;
			case 11:
				resId = R.drawable.ic_white_horse;
				break;
			case 12:
				resId = R.drawable.ic_white_runner;
				break;
			case 13:
				resId = R.drawable.ic_white_queen;
				break;
			case 14:
				resId = R.drawable.ic_white_king;
				break;
			case 1:
				resId = R.drawable.ic_white_pawn;
				break;
			case 20:
				resId = R.drawable.ic_black_tower;
				break;
			case 21:
				resId = R.drawable.ic_black_horse;
				break;
			case 22:
				resId = R.drawable.ic_black_runner;
				break;
			case 23:
				resId = R.drawable.ic_black_queen;
				break;
			case 24:
				resId = R.drawable.ic_black_king;
				break;
			case 2:
				resId = R.drawable.ic_black_pawn;
				break;
			default:
				resId = R.color.transparent;
		}
		return resId;
	}

	private int getTicTacToePieceRes(int cellData) {
		int resId;
		switch (cellData) {
			case 1:
				resId = R.drawable.ic_player1_tictactoe;
				break;
			case 2:
				resId = R.drawable.ic_player2_tictactoe;
				break;
			default:
				resId = R.color.transparent;
		}
		return resId;
	}

	public final int getReversiPieceRes(int cellData) {
		int resId;
		switch (cellData) {
			case 1:
				resId = R.drawable.ic_player1_reversi;
				break;
			case 2:
				resId = R.drawable.ic_player2_reversi;
				break;
			default:
				resId = R.color.transparent;
		}
		return resId;
	}

	// Thicker line below the 3x3 blocks of the sudoku grid
	public final int getBottomGap(int row, int column) {
		return (row == 2 || row == 5) ? 4 : 0;
	}

	// Thicker line right of the 3x3 blocks of the sudoku grid
	public final int getRightGap(int row, int column) {
		return (column == 2 || column == 5) ? 4 : 0;
	}


	/**
	 * True when row and column parity differ, that is when x + y is odd. Example: (1,0) has an
	 * even x and an odd y, so it returns true; (1,1) returns false.
	 */
	public final boolean isDarkSquare(int y, int x) {
		return (x % 2 == 0) ? (y % 2 != 0) : (y % 2 == 0);
	}

	/**
	 * Scales by the screen density and truncates to int. Example: at density 2.0, 320 dp becomes
	 * 640 px.
	 */
	public final int dpToPx(int dp, Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Builds a rows × columns grid. A null cellBgRes skips cell backgrounds, and a null state
	 * skips piece images. A non-null state's board must cover rows × columns. Each cell has weight
	 * 1 against a weightSum equal to the column count, so the cells share the row's leftover width
	 * equally.
	 */
	public final void buildConnect4Board(LinearLayout container, int rows, int columns, Function2<? super Integer, ? super Integer, Integer> cellBgRes, BoardState state) {
		for (int row = 0; row < rows; row++) {
			LinearLayout innerLayout = new LinearLayout(container.getContext());
			innerLayout.setOrientation(LinearLayout.HORIZONTAL);
			innerLayout.setWeightSum(columns);

			for (int column = 0; column < columns; column++) {
				ImageView iv = new ImageView(container.getContext());

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(container.getResources().getDimensionPixelSize(R.dimen.my_value), LinearLayout.LayoutParams.MATCH_PARENT, 1f);
				// The MATCH_PARENT height from the constructor is overwritten with a fixed pixel
				// height. Example: at density 2.0, 640 / 7 = 91 px, since integer division drops
				// the remainder.
				layoutParams.height = dpToPx(320, container.getContext()) / 7;
				iv.setLayoutParams(layoutParams);

				if (cellBgRes != null) {
					Drawable res = ContextCompat.getDrawable(iv.getContext(), cellBgRes.invoke(row, column));
					iv.setBackground(res);
				}
				if (state != null) {
					int cellData = state.getBoard()[row][column];
					iv.setImageResource(getConnect4PieceRes(cellData));
				}

				innerLayout.addView(iv);
			}


			// Add the row to the layout
			container.addView(innerLayout);
		}
	}

	/**
	 * Same cell-layout scheme on a fixed 12×12 grid, with 3 px padding around each piece image and
	 * a row height of 320 dp / 12.
	 */
	public final void buildTwelveByTwelveBoard(LinearLayout container, Function2<? super Integer, ? super Integer, Integer> cellBgRes, BoardState state) {
		for (int row = 0; row < 12; row++) {
			LinearLayout innerLayout = new LinearLayout(container.getContext());
			innerLayout.setOrientation(LinearLayout.HORIZONTAL);
			innerLayout.setWeightSum(12);

			for (int column = 0; column < 12; column++) {
				ImageView iv = new ImageView(container.getContext());

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(container.getResources().getDimensionPixelSize(R.dimen.my_value), LinearLayout.LayoutParams.MATCH_PARENT, 1f);
				layoutParams.height = dpToPx(320, container.getContext()) / 12;
				iv.setPadding(3, 3, 3, 3);
				iv.setLayoutParams(layoutParams);

				if (cellBgRes != null) {
					Drawable res = ContextCompat.getDrawable(iv.getContext(), cellBgRes.invoke(row, column));
					iv.setBackground(res);
				}
				if (state != null) {
					int cellData = state.getBoard()[row][column];
					iv.setImageResource(getTicTacToePieceRes(cellData));
				}

				innerLayout.addView(iv);
			}
			// Add the row to the layout
			container.addView(innerLayout);
		}

	}

	/**
	 * When flipped, each cell is rotated 180° and then the whole container is rotated 180°. The
	 * container rotation reverses where the rows and columns appear on screen. The two rotations
	 * cancel for each piece image, so the pieces stay upright.
	 */
	public final void buildCheckersBoard(LinearLayout container, Function2<? super Integer, ? super Integer, Integer> cellBgRes, boolean isFlipped, BoardState state) {
		for (int row = 0; row < 8; row++) {
			LinearLayout innerLayout = new LinearLayout(container.getContext());
			innerLayout.setOrientation(LinearLayout.HORIZONTAL);
			innerLayout.setWeightSum(8);


			for (int column = 0; column < 8; column++) {
				ImageView iv = new ImageView(container.getContext());

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(container.getResources().getDimensionPixelSize(R.dimen.my_value), LinearLayout.LayoutParams.MATCH_PARENT, 1f);
				layoutParams.height = dpToPx(320, container.getContext()) / 8;
				iv.setPadding(3, 3, 3, 3);
				iv.setLayoutParams(layoutParams);

				if (cellBgRes != null) {
					Drawable res = ContextCompat.getDrawable(iv.getContext(), cellBgRes.invoke(row, column));
					iv.setBackground(res);
				}
				if (state != null) {
					int cellData = state.getBoard()[row][column];
					iv.setImageResource(getCheckersPieceRes(cellData));
				}

				if (isFlipped) {
					iv.setRotation(180f);
				}

				// Add the ImageView to the row
				innerLayout.addView(iv);
			}

			container.addView(innerLayout);
		}
		if (isFlipped) {
			container.setRotation(180f);
		}
	}

	public final void buildSudokuBoard(LinearLayout container, Function2<? super Integer, ? super Integer, Integer> cellBgRes, BoardState state) {

		// The cell margins set below leave gaps through which this black background shows, drawing
		// the grid lines.
		container.setBackgroundColor(ContextCompat.getColor(container.getContext(), R.color.black));

		for (int row = 0; row < 9; row++) {
			Context ctx = container.getContext();

			LinearLayout sudokuLineLayout = new LinearLayout(ctx);
			sudokuLineLayout.setOrientation(LinearLayout.HORIZONTAL);
			sudokuLineLayout.setWeightSum(9);


			for (int column = 0; column < 9; column++) {

				SudokuCellView sudokuCellView = new SudokuCellView(container.getContext());

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(container.getResources().getDimensionPixelSize(R.dimen.my_value), LinearLayout.LayoutParams.MATCH_PARENT, 1f);
				// Every cell gets 1 px on each side; columns 2 and 5 get 4 px more on the right, rows
				// 2 and 5 4 px more below.
				int gap = 1;
				layoutParams.setMargins(gap, gap, getRightGap(row, column) + gap, getBottomGap(row, column) + gap);
				// Subtracting 2 px offsets the 1 px top and bottom margins. Example: at density
				// 2.0, 640 / 9 = 71, so the cell is 69 px tall.
				layoutParams.height = (dpToPx(320, container.getContext()) / 9) - 2;

				sudokuCellView.setPadding(3, 3, 3, 3);
				sudokuCellView.setLayoutParams(layoutParams);

				if (cellBgRes != null) {
					Drawable res = ContextCompat.getDrawable(sudokuCellView.getContext(), cellBgRes.invoke(row, column));
					sudokuCellView.setBackground(res);
				}

				if (state != null) {
					int cellData = state.getBoard()[row][column];
					// Zero means an empty cell, so no value is set and the cell stays blank.
					if (cellData != 0) {
						sudokuCellView.setValue(String.valueOf(cellData), false);
					}

					// Only the last move's from-coordinates mark a cell. Its colour argument is
					// green when the move is valid and red otherwise.
					if (state.getLastMove() != null && row == state.getLastMove().getFromY() && column == state.getLastMove().getFromX()) {
						int color = state.getLastMove().isValid() ? R.color.green : R.color.red;
						ViewExtensions.setRoundedBackground(sudokuCellView, 6, R.color.orange, 20, color);
					}
				}
				sudokuLineLayout.addView(sudokuCellView);
			}
			container.addView(sudokuLineLayout);
		}
	}

	/**
	 * Same layout and flip handling as buildCheckersBoard, but pieces are mapped with the chess
	 * codes.
	 */
	public final void buildChessBoard(LinearLayout container, Function2<? super Integer, ? super Integer, Integer> cellBgRes, boolean isFlipped, BoardState state) {
		for (int row = 0; row < 8; row++) {
			LinearLayout innerLayout = new LinearLayout(container.getContext());
			innerLayout.setOrientation(LinearLayout.HORIZONTAL);
			innerLayout.setWeightSum(8);


			for (int column = 0; column < 8; column++) {
				ImageView iv = new ImageView(container.getContext());

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(container.getResources().getDimensionPixelSize(R.dimen.my_value), LinearLayout.LayoutParams.MATCH_PARENT, 1f);
				layoutParams.height = dpToPx(320, container.getContext()) / 8;
				iv.setPadding(3, 3, 3, 3);
				iv.setLayoutParams(layoutParams);

				if (cellBgRes != null) {
					Drawable res = ContextCompat.getDrawable(iv.getContext(), cellBgRes.invoke(row, column));
					iv.setBackground(res);
				}
				if (state != null) {
					int cellData = state.getBoard()[row][column];
					iv.setImageResource(getChessPieceRes(cellData));
				}

				if (isFlipped) {
					iv.setRotation(180f);
				}

				// Add the ImageView to the row
				innerLayout.addView(iv);
			}

			container.addView(innerLayout);
		}
		if (isFlipped) {
			container.setRotation(180f);
		}
	}

	/**
	 * Same 8×8 layout as the other builders, with no flip handling, so a Reversi board is never
	 * rotated.
	 */
	public final void buildReversiBoard(LinearLayout container, Function2<? super Integer, ? super Integer, Integer> cellBgRes, BoardState state) {
		for (int row = 0; row < 8; row++) {
			LinearLayout innerLayout = new LinearLayout(container.getContext());
			innerLayout.setOrientation(LinearLayout.HORIZONTAL);
			innerLayout.setWeightSum(8);


			for (int column = 0; column < 8; column++) {
				ImageView iv = new ImageView(container.getContext());

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(container.getResources().getDimensionPixelSize(R.dimen.my_value), LinearLayout.LayoutParams.MATCH_PARENT, 1f);
				layoutParams.height = dpToPx(320, container.getContext()) / 8;
				iv.setPadding(3, 3, 3, 3);
				iv.setLayoutParams(layoutParams);

				if (cellBgRes != null) {
					Drawable res = ContextCompat.getDrawable(iv.getContext(), cellBgRes.invoke(row, column));
					iv.setBackground(res);
				}
				if (state != null) {
					int cellData = state.getBoard()[row][column];
					iv.setImageResource(getReversiPieceRes(cellData));
				}

				// Add the ImageView to the row
				innerLayout.addView(iv);
			}

			container.addView(innerLayout);
		}
	}


	/**
	 * Chooses a per-cell highlight from one BoardState, which must be non-null because
	 * getCellColor dereferences it for every cell.
	 */
	private static final class CellHighlighter extends Lambda implements Function2
	{
		CellHighlighter(BoardState state) {
			super(2);
			this.state = state;
		}

		/**
		 * A checked king takes priority: when getCheckedKing() is non-null, only that square gets
		 * king_checked and the last move is not shown. Example: with the king checked at (0,4),
		 * cell (0,4) is king_checked and every other cell, last-move squares included, is
		 * transparent. With no check, both the from and to squares of the last move get
		 * background_last_move.
		 */
		public final int getCellColor(int row, int col) {
			int cellBgResId = R.drawable.background_cell_checkers_transparent;
			Pair<Integer, Integer> checkedKingPosition = state.getCheckedKing();
			if (checkedKingPosition != null) {
				if (checkedKingPosition.getFirst() == row && checkedKingPosition.getSecond() == col) {
					cellBgResId = R.drawable.king_checked;
				}
			} else if ((state.getLastMove() != null && state.getLastMove().getFromY() == row && state.getLastMove().getFromX() == col) || (state.getLastMove() != null && state.getLastMove().getToY() == row && state.getLastMove().getToX() == col)) {
				cellBgResId = R.drawable.background_last_move;
			}

			return cellBgResId;
		}

		@Override
		public Object invoke(Object o, Object o2) {
			return getCellColor(((Number)o).intValue(), ((Number)o2).intValue());
		}


		private final BoardState state;
	}
}
