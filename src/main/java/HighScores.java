/*
 * Keeps three persistent high-score tables of nine rows each, draws them, and handles name entry
 * for a new score. Every per-table operation, load and save included, works on the table chosen by
 * tableIndex, so the constructor steps tableIndex through all tables to load each one. A caller
 * passes a score to qualifies or insertScore. insertScore places the row and switches to name
 * entry, where keyPressed edits nameBuffer through TextInput until a soft key saves the table.
 * paint and keyPressed both branch on state, which returns to the overview after entry.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class HighScores
{
	private static final int TABLE_COUNT = 3;
	private static final int SCORE_COUNT = 9;
	private static final int MAX_VISIBLE_ROWS = 3;
	private static final int MAX_NAME_LENGTH = 8;
	private static final int INITIAL_POINTS = 100;

	private static final int ITEM_PAD_V = 6;
	private static final int ITEM_PAD_H = 6;
	private static final int VERTICAL_GAP_WEIGHT = 2;
	private static final int COLOR_HIGHLIGHT_TITLE = 77105;

	private static final int ANCHOR_LEFT = Graphics.LEFT;
	private static final int ANCHOR_TOP = Graphics.TOP;

	private static final int STATE_TYPE_NAME = 0;
	private static final int STATE_RELEASE_KEYS = 1;
	private static final int STATE_OVERVIEW = 2;

	private int tableCount;
	public int tableIndex;
	private int selectedRow;

	/**
	 * Parallel arrays indexed by table, then row. Every shift in insertScore and every load or
	 * save moves the same seven per-row values together.
	 */
	private int[][] scores;
	/**
	 * Display rank of each row. A value of -1 hides the rank number and makes paint draw a "..."
	 * row just above that row.
	 */
	private int[][] ranks;

	/**
	 * True for rows that hold an inserted score, false for the generated placeholder rows.
	 */
	private boolean[][] filled;
	private boolean[][] editable;

	private String[][] names;
	private String[][] notes;

	private int[][] points;

	/**
	 * Id of each table's single record in its store, or -1 when none is known yet; in that case
	 * save adds a record instead of replacing one.
	 */
	private int[] recordIds;

	/**
	 * One of the STATE_ constants. keyPressed sets it to -1 briefly while the entered name is
	 * being saved.
	 */
	public int state;
	// label index for the right soft key in the table view
	private int softKeyLabel;

	private int screenWidth;
	private int screenHeight;

	private int shiftY;
	private int shiftX;

	private int clipWidth;
	private int rowHeight;
	private int clipHeight;
	private int rowY;
	public int titleY, bodyY;
	private int lineHeight;
	private int listX;
	private int labelX;
	private int listWidth;
	private int lastRowY;
	private int highlightColor;

	public Font font = null;

	private StringBuffer infoBuffer = new StringBuffer();
	private StringBuffer nameBuffer = new StringBuffer();
	private int cursorStart;
	private int cursorEnd;
	private String pendingChar;

	/**
	 * Steps 2, 1, 0, -1, -2 and back to 2, once per paint during name entry. The text cursor shows
	 * only while the value is above zero, which is two frames in five.
	 */
	private int blinkCounter = 2;

	private boolean leftHeld;
	private boolean rightHeld;

	private String lastName = "";
    private Menu menu = null;

	public HighScores(String header, Menu menu, Font font, int x,
			int y, int w, int h)
	{
        Log.debug("ScorePosting - in");

        this.menu = menu;

		this.font = font;

		state = STATE_OVERVIEW;

		softKeyLabel = 10;

		tableCount = TABLE_COUNT;

		shiftX = x;
		shiftY = y;
		clipWidth = w;
		clipHeight = h;

		pendingChar = "";

		recordIds = new int[tableCount];
		scores = new int[tableCount][SCORE_COUNT];
		ranks = new int[tableCount][SCORE_COUNT];
		filled = new boolean[tableCount][SCORE_COUNT];
		editable = new boolean[tableCount][SCORE_COUNT];
		names = new String[tableCount][SCORE_COUNT];
		notes = new String[tableCount][SCORE_COUNT];
		points = new int[tableCount][SCORE_COUNT];

		for (int table = 0; table < tableCount; ++table)
		{
			recordIds[table] = -1;

			for (int i = 0; i < SCORE_COUNT; ++i)
			{
				scores[table][i] = -1;
				ranks[table][i] = i + 1;
				names[table][i] = "ACME";
				notes[table][i] = "";
				// Placeholder points drop by 10 per row and rise by 100 per table, so table 0 runs
				// from 190 down to 110 and table 2 from 390 down to 310.
				points[table][i] = ((SCORE_COUNT - i) * 10) + ((table + 1) * INITIAL_POINTS);
				filled[table][i] = false;
				editable[table][i] = true;
			}
		}

		// load acts on tableIndex, so table 0 loads here and the loop then points tableIndex at
		// each other table before setting it back to 0.
		load();

		for (int t = 1; t < tableCount; ++t)
		{
			tableIndex = t;
			load();
		}

		tableIndex = 0;

		screenWidth = GameConfig.screenWidth;
		screenHeight = GameConfig.screenHeight;

		lineHeight = font.getHeight() + ITEM_PAD_V;

		rowHeight = font.getHeight() + ITEM_PAD_V;
		listX = 10;
		labelX = listX;
		setTitleY(0);
		// The title sits at the top, the input box one font line below it, and the rows start
		// below the box.
		setRowY(bodyY + ITEM_PAD_V + font.getHeight() + ITEM_PAD_V / 2);

		// When a spare row fits below this layout, the title and the rows move down to leave a top
		// margin.
		if (lastRowY + ITEM_PAD_V + font.getHeight() < screenHeight - rowHeight)
		{
			setTitleY(rowHeight);
			setRowY(rowY + rowHeight * VERTICAL_GAP_WEIGHT);
		}

		highlightColor = COLOR_HIGHLIGHT_TITLE;

		listWidth = screenWidth - 20;

		font.getHeight();
		font.stringWidth("X");

		TextInput.init(w, font);

        Log.debug("ScorePosting - out");
	}

	/**
	 * Restores the placeholder rows of every table, then clears the stored ids and deletes each
	 * table's record store. The first failed deletion silently ends the loop.
	 */
	public final void reset()
	{
		for (int table = 0; table < tableCount; ++table)
		{
			for (int i = 0; i < SCORE_COUNT; ++i)
			{
				ranks[table][i] = i + 1;
				names[table][i] = "ACME";
				notes[table][i] = "";
				points[table][i] = (SCORE_COUNT - i) * 10 + ((table + 1) * INITIAL_POINTS);
				filled[table][i] = false;
				editable[table][i] = true;
			}
		}

		save();

		try
		{
			for (int i = 0; i < TABLE_COUNT; ++i)
			{
				recordIds[i] = -1;
				RecordStore.deleteRecordStore("HS" + i);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Counts the inserted (filled) rows of the current table.
	 */
	private int countFilled()
	{
		int count = 0;

		for (int i = SCORE_COUNT - 1; i >= 0; --i)
			if (filled[tableIndex][i]) count++;

		return count;
	}

	/**
	 * True for a positive score that beats the last row, or for any positive score while fewer
	 * than three rows are filled. On an untouched table 0, a score of 50 qualifies even though the
	 * lowest placeholder is 110.
	 */
	public final boolean qualifies(int points)
	{
		if (this.points[tableIndex][SCORE_COUNT - 1] < points ||
			countFilled() < MAX_VISIBLE_ROWS)
		{
			if (points > 0) return true;
		}

		return false;
	}

	public final void insertScore(int newPoints)
	{
		if (qualifies(newPoints))
		{
			int freeSlot;

			String newLineInfo = "";

			state = STATE_TYPE_NAME;

			String newRankName = lastName;
			int newSlot = findInsertIndex(newPoints);
			int filledCount = countFilled();

			// While fewer than three rows are filled, the lowest unfilled row is removed by moving
			// the rows below it up one place. The bottom row's points are then set to 0 so the new
			// score finds a slot. For 50 on a fresh table 0, the first lookup gives -1, row 8 is
			// freed, and the second lookup gives 8.
			if (filledCount < MAX_VISIBLE_ROWS)
			{
				for (freeSlot = SCORE_COUNT - 1;
					filled[tableIndex][freeSlot] == true; --freeSlot);

				for (int s = freeSlot; s < SCORE_COUNT-1; ++s)
				{
					scores[tableIndex][s] = scores[tableIndex][s+1];
					ranks[tableIndex][s] = -1;
					names[tableIndex][s] = names[tableIndex][s+1];
					notes[tableIndex][s] = notes[tableIndex][s+1];
					points[tableIndex][s] = points[tableIndex][s+1];
					filled[tableIndex][s] = filled[tableIndex][s+1];
					editable[tableIndex][s] = editable[tableIndex][s+1];
				}

				points[tableIndex][SCORE_COUNT-1] = 0;

				newSlot = findInsertIndex(newPoints);
			}

			if (newSlot != -1)
			{
				// Rows from newSlot downward move one place lower, and the former bottom row is
				// dropped.
				for (int s = SCORE_COUNT - 2; s >= newSlot; --s)
				{
					scores[tableIndex][s+1] = scores[tableIndex][s];
					ranks[tableIndex][s+1] = ranks[tableIndex][s];
					names[tableIndex][s+1] = names[tableIndex][s];
					notes[tableIndex][s+1] = notes[tableIndex][s];
					points[tableIndex][s+1] = points[tableIndex][s];
					filled[tableIndex][s+1] = filled[tableIndex][s];
					editable[tableIndex][s+1] = editable[tableIndex][s];
				}

				scores[tableIndex][newSlot] = -1;
				ranks[tableIndex][newSlot] = newSlot + 1;
				names[tableIndex][newSlot] = newRankName;
				notes[tableIndex][newSlot] = newLineInfo;
				points[tableIndex][newSlot] = newPoints;
				filled[tableIndex][newSlot] = true;
				editable[tableIndex][newSlot] = false;

				selectedRow = newSlot;

				boolean emptyRowSeen = false;

				// filled rows among the last three lose their rank until an empty row is met
				for (int s = SCORE_COUNT - 1; s >= 0; --s)
				{
					// Walking up from the bottom, filled rows among the last three get rank -1
					// until an unfilled row appears. For 50 placed at row 8 of a fresh table, row
					// 8 gets -1, unfilled row 7 ends the run, and every other row gets its
					// position plus one.
					if (s >= SCORE_COUNT - 3 && emptyRowSeen == false &&
						filled[tableIndex][s])
					{
						ranks[tableIndex][s] = -1;
					}
					else
					{
						ranks[tableIndex][s] = s + 1;
					}

					if (filled[tableIndex][s] == false) emptyRowSeen = true;
				}
			}

			// Editing starts from the row's stored name, which is the last name entered, with the
			// cursor at its end.
			String rawNameStr = names[tableIndex][selectedRow];
			String rawInfoStr = notes[tableIndex][selectedRow];

			nameBuffer = new StringBuffer(rawNameStr);
			infoBuffer = new StringBuffer(rawInfoStr);

			cursorStart = 0;
			cursorEnd = nameBuffer.length();

			// The overview afterwards labels its right soft key with prompt 2 instead of prompt
			// 10.
			softKeyLabel = 2;
		}
	}

	public final void paint(Graphics g)
	{
		String str;
		int scroll;

		switch (state)
		{
			case STATE_TYPE_NAME:
			case STATE_RELEASE_KEYS:

				if (blinkCounter > -2) --blinkCounter;
				else blinkCounter = 2;

				this.menu.drawScreenFrame(g);

				if (this.menu.isTransitionDone())
				{
					g.setFont(font);

					str = this.menu.getPromptText(0);

					g.setColor(highlightColor);

					g.drawString(str, labelX + ITEM_PAD_H / 2, titleY, ANCHOR_LEFT | ANCHOR_TOP);

					this.menu.drawPanel(g, listX, bodyY, listWidth, lineHeight);

					g.drawString(nameBuffer.toString(), listX + ITEM_PAD_H / 2, bodyY + ITEM_PAD_V / 2, Graphics.TOP | Graphics.LEFT);

					if (blinkCounter > 0)
					{
						g.fillRect(listX + ITEM_PAD_H / 2 + font.stringWidth(nameBuffer.toString()), bodyY + ITEM_PAD_V / 2, 2, font.getHeight());
					}

					TextInput.setArrows(leftHeld, rightHeld);

					TextInput.setPosition(ScreenSize.screenHeight >> 1);

					TextInput.paint(g);
				}

				this.menu.getPromptText(2);

				// The label matches keyPressed: with an empty name the right soft key ends entry,
				// otherwise it deletes a character.
				paintRightSoftKey(g, cursorEnd == 0
						? this.menu.getPromptText(10)
						: this.menu.getPromptText(3));

				str = this.menu.getPromptText(2);

				this.menu.drawMessage(g, str);

				break;

			case STATE_OVERVIEW:

				this.menu.drawScreenFrame(g);

				if (this.menu.isTransitionDone())
				{
					str = null;

					int itemHeight = ITEM_PAD_V + font.getHeight();
					int nameX = 3 + font.stringWidth("999") + 3;
					scroll = 0;

					// scroll up so that the selected row stays visible
					if (itemHeight * (selectedRow + 1) > clipHeight)
					{
						// For example, with rows 20 high, clipHeight 100 and selectedRow 5, the
						// rows end at 120. scroll becomes -20, and the clip moves down by 20 so it
						// stays on screen.
						scroll += clipHeight - itemHeight * (selectedRow + 1);
					}

					g.translate(shiftX, shiftY + scroll);

					g.setFont(font);

					g.setClip(0, -scroll, clipWidth, clipHeight);

					boolean dotsDrawn = false;

					for (int i = 0; i < SCORE_COUNT; ++i)
					{
						int itemY = itemHeight * i;

						// At most one "..." row is drawn. It replaces the row just before a hidden
						// rank or a gap in rank numbers. In the single-score example, row 7
						// becomes "..." and row 8 shows name and points without a rank.
						if (dotsDrawn == false && i + 1 < SCORE_COUNT &&
							(ranks[tableIndex][i + 1] == -1 ||
								ranks[tableIndex][i + 1] >
								ranks[tableIndex][i] + 1))
						{
							menu.drawButton(g, itemY, clipWidth,
								itemHeight, false, i == selectedRow);

							g.drawString("...",
								nameX, itemY + 3,
								ANCHOR_LEFT | ANCHOR_TOP);
							dotsDrawn = true;
						}
						else
						{
							menu.drawButton(g, itemY, clipWidth,
								itemHeight, (filled[tableIndex][i]), i == selectedRow);

							if (ranks[tableIndex][i] != -1)
							{
								str = String.valueOf(ranks[tableIndex][i]);
								g.drawString(str, nameX - 3, itemY + 3,
									Graphics.TOP | Graphics.RIGHT);
							}

							str = names[tableIndex][i];
							g.drawString(str, nameX, itemY + 3,
								Graphics.TOP | Graphics.LEFT);
							str = String.valueOf(points[tableIndex][i]);
							g.drawString(str, clipWidth - 3 - 3,
								itemY + 3, Graphics.TOP | Graphics.RIGHT);
						}
					}

					g.translate(-shiftX, -shiftY - scroll);
				}

				g.setClip(0, 0, screenWidth, screenHeight);

				str = menu.getPromptText(softKeyLabel);
				paintRightSoftKey(g, str);

				break;
		}
	}

	private void paintRightSoftKey(Graphics g, String title)
	{
        this.menu.drawMessageIfAny(g, title);
	}

	/**
	 * Keeps bodyY exactly one font line below titleY.
	 */
	private void setTitleY(int value)
	{
		titleY = value;
		bodyY = titleY + font.getHeight();
	}


	/**
	 * Keeps lastRowY one font line below rowY. The constructor's layout check uses it.
	 */
	public final void setRowY(int value)
	{
		rowY = value;
		lastRowY = rowY + font.getHeight();
	}

	protected final void keyPressed(int key)
	{
		boolean pressedLeftSoft = BubbleCanvas.isLeftSoftKey(key);
		boolean pressedRightSoft = BubbleCanvas.isRightSoftKey(key);

		// 9999 matches no game action, so a soft key can act only through the soft-key flags.
		int keyCode = 9999;

		// soft keys are not mapped to game actions
		if (!pressedLeftSoft && !pressedRightSoft)
			keyCode = GameMidlet.gameScreen.getGameAction(key);

		boolean pressedUp = (keyCode == Canvas.UP || key == Canvas.KEY_NUM2);
		boolean pressedDown = (keyCode == Canvas.DOWN
			|| key == Canvas.KEY_NUM8);
		boolean pressedLeft = (keyCode == Canvas.LEFT
			|| key == Canvas.KEY_NUM4);
		boolean pressedRight = (keyCode == Canvas.RIGHT
			|| key == Canvas.KEY_NUM6);

		switch (state)
		{
			case STATE_OVERVIEW:

				if (pressedRightSoft)
				{
					this.menu.resetToMenuTransition();
					break;

				}

				// Down and up move the selection within rows 0 to 8; left and right switch between
				// tables 0 to 2.
				if (pressedDown)
				{
					if (selectedRow < SCORE_COUNT - 1) ++selectedRow;

					break;

				}
				else if (pressedUp)
				{
					if (selectedRow > 0) --selectedRow;

					break;

				}
				else if (pressedLeft)
				{
					if (tableIndex > 0) --tableIndex;
					break;

				}
				else if (pressedRight)
				{
					if (tableIndex < tableCount - 1) ++tableIndex;
				}

				break;

			case STATE_TYPE_NAME:
			case STATE_RELEASE_KEYS:

				// paint passes these flags to TextInput as highlighted arrows. They are cleared on
				// every key press.
				leftHeld = false;
				rightHeld = false;

				if (pressedLeft) leftHeld = true;
				else if (pressedRight) rightHeld = true;

				TextInput.refresh();

				if (pressedLeftSoft)
				{
					// no state while the table is being saved
					state = -1;

					// Stores the typed name, keeps it as the default for the next entry, and saves
					// the current table.
					names[tableIndex][selectedRow] = nameBuffer.toString();

					lastName = names[tableIndex][selectedRow];
					save();

					state = STATE_OVERVIEW;
				}

				if (pressedRightSoft)
				{
					// Deletes the last character. On an empty name it instead saves and ends
					// entry.
					if (nameBuffer.length() != 0)
					{
						if (cursorEnd > 0)
						{
							nameBuffer.deleteCharAt(--cursorEnd);
						}
					}
					else
					{
						save();

						state = STATE_OVERVIEW;
					}
				}

				// The centre key or FIRE takes TextInput's selected character. It appends while
				// the name has fewer than eight characters, and after that it overwrites the last
				// one.
				if (key == Canvas.KEY_NUM5 || keyCode == Canvas.FIRE)
				{
					pendingChar = TextInput.getSelectedChar();

					boolean appendToEnd = (cursorEnd < MAX_NAME_LENGTH);

					if (appendToEnd) ++cursorEnd;

					if (appendToEnd)
					{
						nameBuffer.append(pendingChar.charAt(0));
					}
					else
					{
						nameBuffer.setCharAt(cursorEnd - 1,
							pendingChar.charAt(0));
					}
				}

				break;
		}
	}

	protected static void releaseInput()
	{
		TextInput.release();
	}

	/**
	 * Returns the first row with strictly fewer points, so a tie goes below the existing row, or
	 * -1 when no row has fewer.
	 */
	private int findInsertIndex(int newPoints)
	{
		for (int s = 0; s < SCORE_COUNT; ++s)
		{
			if (newPoints > points[tableIndex][s]) return s;
		}

		return -1;
	}

	/**
	 * Reads the first record of store "HS" plus tableIndex, row by row in the order save writes
	 * them, then the last entered name. Any failure, such as a missing store, makes save write the
	 * current in-memory table, which creates the store.
	 */
	private void load()
	{
		RecordStore recStore = null;
		ByteArrayInputStream bais;
		DataInputStream dis;
		byte[] data;

		try
		{
			recStore = RecordStore.openRecordStore("HS" + (tableIndex), false);

			RecordEnumeration e = recStore.enumerateRecords(null, null, false);

			recordIds[tableIndex] = e.nextRecordId();
			e.destroy();

			data = recStore.getRecord(recordIds[tableIndex]);
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);

			for (int s = 0; s < SCORE_COUNT; ++s)
			{
				scores[tableIndex][s] = dis.readInt();
				ranks[tableIndex][s] = dis.readInt();
				names[tableIndex][s] = dis.readUTF();
				notes[tableIndex][s] = dis.readUTF();
				points[tableIndex][s] = dis.readInt();
				filled[tableIndex][s] = dis.readBoolean();
				editable[tableIndex][s] = dis.readBoolean();
			}

			lastName = dis.readUTF();

			recStore.closeRecordStore();
		}
		catch (Exception e)
		{
			save();
		}
		finally
		{
			try
			{
				recStore.closeRecordStore();
			}
			catch (Throwable t)
			{
			}
		}
	}

	/**
	 * Writes the current table as one record, replacing the known record or adding one when its id
	 * is -1. Failures are ignored.
	 */
	private void save()
	{
		RecordStore recStore = null;
		ByteArrayOutputStream baos;
		DataOutputStream dos;

		try
		{
			recStore = RecordStore.openRecordStore("HS" + (tableIndex), true);

			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			// Each row is written as score, rank, name, note, points, filled, editable, and
			// lastName follows once at the end. load reads them back in exactly this order.
			for (int s = 0; s < SCORE_COUNT; ++s)
			{
				dos.writeInt(scores[tableIndex][s]);
				dos.writeInt(ranks[tableIndex][s]);
				dos.writeUTF(names[tableIndex][s]);
				dos.writeUTF(notes[tableIndex][s]);
				dos.writeInt(points[tableIndex][s]);
				dos.writeBoolean(filled[tableIndex][s]);
				dos.writeBoolean(editable[tableIndex][s]);
			}

			dos.writeUTF(lastName);

			if (recordIds[tableIndex] == -1)
			{
				recordIds[tableIndex] = recStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
			}
			else
			{
				recStore.setRecord(recordIds[tableIndex], baos.toByteArray(), 0, baos.toByteArray().length);
			}

			recStore.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				recStore.closeRecordStore();
			}
			catch (Throwable t)
			{
			}
		}
	}
}
