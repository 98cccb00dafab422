/*
 * Holds high-score records (player name, rank, score) and turns them into Android table rows.
 * Records live in fixed arrays sized by the two-argument constructor or in growable vectors from
 * the no-argument one, and every accessor picks the store by lengthDefined. One cursor, pointer,
 * serves both writing and reading: in fixed mode addRecord advances it, so callers reset it before
 * reading through the getters, incrementPointer and hasMoreElements. getTableRows walks the list
 * with that cursor and restores it afterwards, or shows one message row when the error code is
 * nonzero.
 */
package nl.cynorex.games.blockem3d;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Vector;

public class ScoreList {
	
	//Housekeeping
	private int maxScore = 0;
	/**
	 * Next slot to fill in fixed mode and current record for the getters in both modes; it stays
	 * between 0 and getMaxStorage().
	 */
	private int pointer = 0;
	
	//Length defined through constructor
	private boolean lengthDefined = false;
	private int[] ranks;
	private int[] scores;
	private String[] playernames;
	
	//Length undefined
	private Vector<Integer> vRanks;
	private Vector<Integer> vScores;
	private Vector<String> vPlayernames;
	
	/**
	 * Index of the record that getTableRows colours green; -1 matches no record.
	 */
	int specialInt = -1;
	
	/**
	 * Zero means the list holds scores; any other value makes getTableRows show a message row
	 * instead.
	 */
	int errorCode = 0;


	public ScoreList() {
		this.lengthDefined = false;
		this.vRanks = new Vector<Integer>();
		this.vScores = new Vector<Integer>();
		this.vPlayernames = new Vector<String>();
	}
	
	public ScoreList(int maxScore, int errorCode) {
		this.errorCode = errorCode;
		this.maxScore = maxScore;
		this.ranks = new int[maxScore];
		this.scores = new int[maxScore];
		this.playernames = new String[maxScore];
		this.lengthDefined = true;
	}
	
	public synchronized void addRecord(String playername, int rank, int score) {
		if (lengthDefined) {
			// Once pointer reaches maxScore, e.g. a fourth add with maxScore 3, the add throws
			// IllegalStateException. Vector mode grows without limit and leaves pointer unchanged.
			if (pointer < maxScore) {
				playernames[pointer] = playername;
				ranks[pointer] = rank;
				scores[pointer] = score;
				pointer++;
			} else {
				throw new IllegalStateException();
			}
		} else {
			vRanks.add(rank);
			vScores.add(score);
			vPlayernames.add(playername);
		}
	}
	
	/**
	 * Reads the record at pointer, so hasMoreElements must be true first.
	 */
	public synchronized int getRank() {
		return lengthDefined?ranks[pointer]:vRanks.get(pointer);
	}
	
	public synchronized int getScore() {
		return lengthDefined?scores[pointer]:vScores.get(pointer);
	}
	
	public synchronized String getPlayername() {
		return lengthDefined?playernames[pointer]:vPlayernames.get(pointer);
	}
	
	public synchronized void resetPointer() {
		this.pointer = 0;
	}
	
	public synchronized void incrementPointer() {
		// Stops at one past the last record, so repeated calls leave hasMoreElements false.
		if (pointer+1 <= getMaxStorage()) {
			pointer++;
		}
	}
	
	public synchronized int getMaxStorage() {
		int result = 0;
		if (lengthDefined) {
			result = maxScore;
		} else {
			// Trimming only drops spare capacity; the record count comes from the rank vector.
			vRanks.trimToSize();
			vScores.trimToSize();
			vPlayernames.trimToSize();
			result = vRanks.size();
		}
		return result;
	}
	
	public synchronized boolean hasMoreElements() {
		return pointer < getMaxStorage();
	}
	
	/**
	 * In fixed mode this shrinks the logical length to the records added so far, e.g. 3 of 10
	 * slots, so unfilled slots are not listed.
	 */
	public synchronized void newMax() {
		maxScore = pointer;
	}

	public synchronized void setSpecialInt(int specialInt) {
		this.specialInt = specialInt;
	}
	public synchronized int getSpecialInt() {
		return specialInt;
	}
	
	public synchronized int getPointer() {
		return pointer;
	}
	
	private synchronized void setPointer(int pointer) {
		this.pointer = pointer;
	}
	
	public synchronized void print() {
		
	}
	
	public synchronized TableRow[] getTableRows(Context c, boolean showPlayerNames, TableRow tr0) {
		TableRow[] tr = null;
		if (this.errorCode == 0) {
			TextView[] tvs;
			int columns = 2;
			if (showPlayerNames) {
				columns++;
			}
			// One extra row holds the header tr0 at index 0. With names shown, 3 records give
			// columns 3, rows 4 and i = 3, 6, 9, so index 1, 2, 3 reads records 0, 1, 2.
			int rows = this.getMaxStorage()+1;
			tr = new TableRow[rows];
			tvs = new TextView[rows*columns];
			int oldPointer = this.getPointer();
			this.resetPointer();
			
			//Add header
			tr[0] = tr0;
			int i = columns;
			while(i < (rows*columns)) {
				tvs[i] = new TextView(c);
				int rank = this.getRank();
				if (rank == 0) {
					tvs[i].setText("-");
				} else {
					tvs[i].setText(String.valueOf(rank));
				}
				tvs[i].setGravity(Gravity.CENTER_HORIZONTAL);
				tvs[i].setPadding(3, 3, 3, 3);
				tvs[i+1] = new TextView(c);
				tvs[i+1].setText(String.valueOf(this.getScore()));
				tvs[i+1].setGravity(Gravity.CENTER_HORIZONTAL);
				tvs[i+1].setPadding(3, 3, 3, 3);
				if (showPlayerNames) {
					tvs[i+2] = new TextView(c);
					tvs[i+2].setText(this.getPlayername());
					tvs[i+2].setGravity(Gravity.CENTER_HORIZONTAL);
					tvs[i+2].setPadding(3, 3, 3, 3);
				}
				int index = i/columns;
				// specialInt counts records from zero while index counts rows after the header.
				if (this.getSpecialInt()==(index-1)) {
					tvs[i].setTextColor(Color.GREEN);
					tvs[i+1].setTextColor(Color.GREEN);
					if (showPlayerNames) {
						tvs[i+2].setTextColor(Color.GREEN);
					}
				}
				tr[index] = new TableRow(c);
				// The name column comes first, then rank and score.
				if (showPlayerNames) {
					tr[index].addView(tvs[i+2]);
				}
				tr[index].addView(tvs[i]);
				tr[index].addView(tvs[i+1]);
				this.incrementPointer();
				i=i+columns;
			}
			// Puts the cursor back so a caller in the middle of iterating is unaffected.
			this.setPointer(oldPointer);
		} else {
			tr = new TableRow[1];
			tr[0] = new TableRow(c);
			TextView t = new TextView(c);
			t.setLines(4);
			t.setWidth(0);
			t.setGravity(Gravity.CENTER_HORIZONTAL);
			switch (this.errorCode) {
			// Any other nonzero code shows the connection failure text.
			case HighScores.ERROR_NO_SCORE_YET:
				t.setText(R.string.score_noscoreyet);
				break;
			default:
				t.setText(R.string.score_connectionfail);
			}
			tr[0].addView(t);
		}
		return tr;
	}
}
