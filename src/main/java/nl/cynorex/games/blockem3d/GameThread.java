package nl.cynorex.games.blockem3d;

import android.os.Message;

public class GameThread extends Thread {

	// constants
	private final static long timeToPlayFreeVersion = 180000; // 3 minutes
	
	// vars
	private ActivityGameGL activity;
	private OpenGLRenderer renderer = null;
	private GridFixedPoint grid;
	private Cube [] virtualBoard;
	private BlockOutBlock currentBlock, nextBlock;
	// Guards the board, the falling block and the line destroyer charge; currentBlock is replaced
	// when a block lands, so it can't serve as the lock.
	private final Object boardLock = new Object();
	private HighScores highScores = null;
	private boolean running = true, pause = false;
	private int blockIDCounter = 0, minBlockChoice, maxBlockChoice;
	private long startSleepTime = 5000, sleepTime = startSleepTime;
	private int points = 0, linesRemovedThisGame = 0, linesToRemoveForLevelUp = 0, levelMultiplier;
	private double difficultyPower = 2.5;
	// charging line destroyer
	private int chargingLineDestroyerScore = 0;
	private final int maxChargingLineDestroyerScore;
	private int chargingLineLevelDependentFactor = 0, chargingLineRemovedCounter = 0;
	// chain bonus
	private double chainBonusMultiplier = 1, chainBonusLevelFactor = 1.0, chainDeclineRate = 1.0;
	private int chainBonusMax = 1;
	private boolean freezeChainBonus = false;
	private long timeOfFreeze = 0;
	private boolean moveBlockDown = false;
	private long timeSinceChainBonusUIUpdate = System.currentTimeMillis();
	// free version stuff
	private final boolean timeOutMedium;
	private long timeStarted;
	// grid dimensions
    private final int xBlockCount, yBlockCount, zBlockCount;

	public GameThread(ActivityGameGL activity, int xBlockCount, int yBlockCount, int zBlockCount, int level, boolean paid) {
		setName("GameThread");
		// True only for level 1 when paid is false.
		timeOutMedium = level == 1 & (paid ? false:true); // only level 1 of the free version is timed
		
		// setup game access variables early
		this.xBlockCount = xBlockCount;
		this.yBlockCount = yBlockCount;
		this.zBlockCount = zBlockCount;
		this.activity = activity;
		grid = new GridFixedPoint(xBlockCount, yBlockCount, zBlockCount);
		virtualBoard = new Cube[xBlockCount*yBlockCount*zBlockCount];
		
		// apply settings
		switch(level) {
			case ActivityGameGL.LEVEL_MEDIUM:
				difficultyPower = 1.75;
				chainBonusLevelFactor = 1.8;
				chainBonusMax = 20;
				chargingLineLevelDependentFactor = 4;
				minBlockChoice = 2;
				maxBlockChoice = 10;
				linesToRemoveForLevelUp = 6;
				levelMultiplier = 15;
				break;
				
			case ActivityGameGL.LEVEL_HARD:
				difficultyPower = 2.0;
				chainBonusLevelFactor = 2.4;
				chargingLineLevelDependentFactor = 4;
				minBlockChoice = 7;
				maxBlockChoice = BlockOutBlock.hardBoundaryMax;
				linesToRemoveForLevelUp = 4;
				levelMultiplier = 50;
				chainBonusMax = 40;
				break;
			case ActivityGameGL.LEVEL_IMPOSSIBLE:
				difficultyPower = 2.25;
				chainBonusLevelFactor = 2.8;
				chargingLineLevelDependentFactor = 0; // charging line destroyer is disabled
				startSleepTime = 2500;
				sleepTime = startSleepTime;
				minBlockChoice = 7;
				maxBlockChoice = BlockOutBlock.hardBoundaryMax;
				linesToRemoveForLevelUp = 4;
				levelMultiplier = 100;
				chainBonusMax = 40;
				break;
			default:
				difficultyPower = 1.50;
				chainBonusLevelFactor = 1.4;
				chainBonusMax = 10;
				chargingLineLevelDependentFactor = 4;
				minBlockChoice = 0;
				maxBlockChoice = 5;
				linesToRemoveForLevelUp = 8;
				levelMultiplier = 5;
		}

		// one charge less than the grid height
        maxChargingLineDestroyerScore = zBlockCount-1;

		// larger grids and harder levels make the chain bonus decline more slowly
		chainDeclineRate = 1.0-(0.1/Math.sqrt(xBlockCount*yBlockCount*levelMultiplier));
	}
	
	public int[] getGridDimensions() {
		return new int[] {xBlockCount, yBlockCount, zBlockCount};
	}
	
	public BlockOutBlock getCurrentBlock() {
		return currentBlock;
	}
	
	public GridFixedPoint getGrid() {
		return grid;
	}
	
	public Cube[] getVirtualBoard() {
		return virtualBoard;
	}
	
	public void setVirtualBoard(Cube [] vBoard) {
		virtualBoard = vBoard;
	}
	
	public HighScores getHighScores() {
		return highScores;
	}
	
	public void setRenderer(OpenGLRenderer ren) {
		renderer = ren;
	}
	
	public void threadStop() {
		pause = false;
		// pause is cleared so a paused loop can reach the running check. interrupt wakes any
		// sleep.
		running = false;
		try {
			interrupt();
			if (Thread.currentThread() != this)
				join();// a thread can't join itself
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public boolean threadReady() {
		return running;
	}
	
	public void threadPause() {
		// Dropping the activity stops messages and chain bonus updates while paused. Every use
		// checks for null.
		activity = null;
		pause = true;
	}
	
	public void threadResume(ActivityGameGL act) {
		activity = act;
		pause = false;
	}
	
	public boolean getRunning() {
		return running;
	}
	
	public ActivityGameGL getActivity() {
		return activity;
	}

	@Override
	public void run() {
		// Seeds currentBlock from the preview so it is non-null before makeNewRandomBlock
		// replaces it.
		pickNextRandomBlock();
		currentBlock = nextBlock;
		makeNewRandomBlock();

		// Waits until a renderer is set, calibrated and done loading textures, and the activity is
		// not paused, before the first block falls. A stop ends the wait.
		while(running && (renderer == null || renderer.calibrationOffsets() == false || renderer.doneLoadingTextures == false || activity == null)) {
			try {
				sleep(100);
			} catch (InterruptedException e) {
				//Just wait around
			}
		}
		
		if (activity != null)
			activity.setCurrentBlockRelatedListeners();
		
		// run game until it is lost
		timeStarted = System.currentTimeMillis();
		while(running) {
			// let current block fall
			synchronized(boardLock) {
				if(currentBlock.moveDown() == false) { // a collision occured
					currentBlock.setPartOfBlock(false); // set the cubes' hit flag

					renderer.addCurrentCube(currentBlock.getCubes());			

					// make new current piece
					makeNewRandomBlock();

					// check if new piece spawned on existing pieces
					if(currentBlock.getCubes().length == 0) {
						// game over
						threadStop();
						renderer.showMessage(-1, -1, -1, true, -1, -1, false, false);
						if (activity != null)
							activity.getHandler().sendMessage(Message.obtain(activity.getHandler(), ActivityGameGL.MESSAGE_LOSER, points, 0));
					} else { // game not over, check for full layer
						int linesRemoved = checkForFullLayer();
						
						if(linesRemoved > 0) {
							grid.pulse();
							int [] showMessage = new int[3]; // [0] = shout, [1] = line count, [2] = charging line destroyer message
							showMessage[1] = linesRemoved;
							boolean tidy, newLevelMessage = false;
							// The old values are kept to detect which thresholds this clear
							// crosses.
							int oldPoints = points, oldChargingLineDes = chargingLineDestroyerScore, newLevel = -1;
							tidy = checkForTidy();
							linesRemovedThisGame += linesRemoved;
							
							// A level-up counts only when the running total lands exactly on a
							// multiple of linesToRemoveForLevelUp.
							if(linesRemovedThisGame % linesToRemoveForLevelUp == 0) {
								newLevel = linesRemovedThisGame / linesToRemoveForLevelUp;
								// Halves the fall interval for each step of the square root of the
								// level count, never below 100 ms. Starting from 5000 ms, reaching
								// level 4 gives 5000 * 0.5^2 = 1250 ms.
								sleepTime = (long) Math.max(startSleepTime*Math.pow(0.5,Math.sqrt(linesRemovedThisGame / linesToRemoveForLevelUp)),100);
								newLevelMessage = true;
							}

							long addedPoints = calculatePoints(linesRemoved);
							
							if(tidy)
								addedPoints *= 2;			
							
							// The score stops at the largest int instead of wrapping.
							points = (int) Math.min(points + addedPoints, Integer.MAX_VALUE);

							double oldChainBonus = chainBonusMultiplier; // for reporting to renderer
							freezeChainBonus = true;
							timeOfFreeze = System.currentTimeMillis();
							
							if (activity != null) {
								activity.getHandler().sendMessage(Message.obtain(activity.getHandler(), ActivityGameGL.MESSAGE_POINTS_UPDATE, points, 0));
							}
							
							// Shouts
							if (points >= 1000000000 && oldPoints < 1000000000)  // billion
								showMessage[0] = TextureFactory.SHOUT_1000m;
							else if (points >= 100000000 && oldPoints < 100000000)
								showMessage[0] = TextureFactory.SHOUT_100m;
							else if (points >= 10000000 && oldPoints < 10000000)
								showMessage[0] = TextureFactory.SHOUT_10m;
							else if (points >= 1000000 && oldPoints < 1000000)
								showMessage[0] = TextureFactory.SHOUT_1m;
							else if (points >= 100000 && oldPoints < 100000)
								showMessage[0] = TextureFactory.SHOUT_100k;
							else if (points >= 10000 && oldPoints < 10000)
								showMessage[0] = TextureFactory.SHOUT_10k;
							else showMessage[0] = -1;
							
							// charging line destroyer message
							if (oldChargingLineDes == 0 && chargingLineDestroyerScore > 0)
								showMessage[2] = 0; // show charging message
							else if  (oldChargingLineDes < maxChargingLineDestroyerScore && chargingLineDestroyerScore >= maxChargingLineDestroyerScore)
								showMessage[2] = 1; // show ready message
							else showMessage[2] = -1; // don't show message
							
							// The chain bonus passed here is the value from before this clear.
							renderer.showMessage(showMessage[0], showMessage[1], showMessage[2], false, oldChainBonus, newLevel, tidy, newLevelMessage);
						}
					}
				}
			}

			// let player decide how long to leave the piece falling
			long time = System.currentTimeMillis();
			if(timeOutMedium && (time-timeStarted > timeToPlayFreeVersion)) {
				// end thread with message
				if (activity != null) {
					activity.getHandler().sendMessage(Message.obtain(activity.getHandler(), 5, points, 0));  // Free version over
				}
				break;
			}
			// Sleeps in 100 ms steps so a drop request, or the chain bonus update, takes effect
			// within about 100 ms. A stop ends the wait.
			while(running && (System.currentTimeMillis()-time < sleepTime) && !moveBlockDown) {
				try {
					sleep(100);
					if (activity != null)
						updateChainBonus();
				} catch (InterruptedException e) {
					//Just wait around
				}
			}
			// Cleared so the next pass waits the full interval again.
			moveBlockDown = false;
			
			// pause if needed
			while(pause) {
				try {
					sleep(100);
				} catch (InterruptedException e) {
					//Just wait around
				}
			}
		}
	}
	
	public void updateChainBonus() {
		long curTime = System.currentTimeMillis();
		if(curTime - timeSinceChainBonusUIUpdate > 500)  { // only update every half a second
			if(!freezeChainBonus) {
				// Dividing by elapsed/500 makes the decline steeper when updates arrive late. The
				// result stays between 1 and chainBonusMax.
				chainBonusMultiplier = Math.max(1, Math.min(chainBonusMultiplier * chainDeclineRate / ((curTime - timeSinceChainBonusUIUpdate)/500.0), chainBonusMax));
			} else if (curTime - timeOfFreeze > 3 * 1000) {
				freezeChainBonus = false;
			}
			
			timeSinceChainBonusUIUpdate = curTime;
			
			// display updated chain bonus value
			if (activity != null) {
				activity.getHandler().sendMessage(Message.obtain(activity.getHandler(), ActivityGameGL.MESSAGE_CHAINBONUS, chainBonusMultiplier));
			}
		}
	}
	
	public void clearBoard() {
		synchronized(boardLock) {
			for(int i = 0; i < virtualBoard.length; i++) {
				virtualBoard[i] = null;
			}
			renderer.fillIndicesOfCubesFromScratch();
		}
	}
	
	/**
	 * Removes "amount" layers from the grid, starting at the first layer that holds a settled cube.
	 * @return true if 1 or more line were removed
	 */
	public boolean clearLines(int amount) {
		boolean linesCleared = false;
		synchronized(boardLock) {
			// find the first layer holding a settled cube
			int firstLine = -1; // no layer found
			// Smaller z is scanned first, so this finds the smallest z that holds a settled cube.
			for (int z = 0; z < zBlockCount && firstLine == -1; z++) {
				for (int y = 0; y < yBlockCount && firstLine == -1; y++) {
					for (int x = 0; x < xBlockCount && firstLine == -1; x++) {
						int i = getVirtualBoardCoords(x, y, z, xBlockCount, yBlockCount);
						if (virtualBoard[i] != null && virtualBoard[i].getPartOfBlock() == false) {
							firstLine = z;
						}
					}
				}
			}
			// With no settled cube anywhere, nothing is cleared and false is returned.
			if (firstLine != -1) { // remove "amount" lines from the game buffer
				// Clears up to amount layers from there toward larger z, stopping at the grid
				// edge. Other cubes are not shifted.
				for(int z = firstLine, counter = 0; z < zBlockCount && counter < amount; counter++,z++) {
					// remove cubes in the the grid
					for(int y = 0; y < yBlockCount; y++) {
						for(int x = 0; x < xBlockCount; x++) {
							virtualBoard[getVirtualBoardCoords(x, y, z, xBlockCount, yBlockCount)] = null;
						}
					}
				}
					
				renderer.fillIndicesOfCubesFromScratch();
				
				linesCleared = true;
			}
		}
		
		return linesCleared;
	}
	
	public int calculatePoints(int linesRemoved) {
		// Score grows with speed. The factor is 1 at a 5000 ms fall interval, and 4 at 2500 ms
		// with power 2.0.
		double points = Math.pow(5000, difficultyPower) / Math.pow(sleepTime, difficultyPower);
		points *= xBlockCount*yBlockCount;
		points *= Math.pow(linesRemoved, 2);
		points *= levelMultiplier;
		// This uses the multiplier from before this clear, so the increase below only affects
		// later clears. Example: level 2, a 5x5 grid, 2 lines, 5000 ms and multiplier 1 give 25 *
		// 4 * 50 = 5000 points.
		points *= chainBonusMultiplier;
		
		// Example: multiplier 1, 2 lines and factor 2.4 give 1 + 1*0.5*2*2.4 = 3.4, which is then
		// capped at chainBonusMax.
		chainBonusMultiplier += chainBonusMultiplier*0.5*linesRemoved*chainBonusLevelFactor;
		chainBonusMultiplier = Math.min(chainBonusMultiplier, chainBonusMax);
		
		chargingLineDestroyer(linesRemoved); // increase charging line destroyer
		
		// The cast drops any fraction of a point.
		return (int)points;
	}
	
	public void destroyOneLine() {
		synchronized(boardLock) {
			if (chargingLineDestroyerScore >= 1) {
				if(clearLines(1)) {
					chargingLineDestroyerScore--;
					if (activity != null)
						activity.getHandler().sendMessage(Message.obtain(activity.getHandler(), ActivityGameGL.MESSAGE_LINE_DESTROYER_COUNTERUPDATE, chargingLineDestroyerScore, 0));
				}
			}
		}
	}
	
	/**
	 * Increases the 'line destroyer counter' by one for every chargingLineLevelDependentFactor lines cleared,
	 * up to maxChargingLineDestroyerScore.
	 */
	public void chargingLineDestroyer(int linesRemoved) {
		if (chargingLineLevelDependentFactor != 0)  // 0 = disabled
		{
			// Lines only bank while the score is below the maximum, so lines cleared at full
			// charge are not kept for later.
			if (chargingLineDestroyerScore < maxChargingLineDestroyerScore)
				chargingLineRemovedCounter += linesRemoved;
			int chargingBonus = chargingLineRemovedCounter / chargingLineLevelDependentFactor;
			chargingLineRemovedCounter %= chargingLineLevelDependentFactor;
			synchronized(boardLock) {
				chargingLineDestroyerScore = Math.min(chargingLineDestroyerScore + chargingBonus, maxChargingLineDestroyerScore);
			}
			int progress;
			if (chargingLineDestroyerScore >= maxChargingLineDestroyerScore)
				progress = 5000; // full
			else
				progress = (chargingLineRemovedCounter * 5000) / chargingLineLevelDependentFactor;
			if (activity != null)
				activity.getHandler().sendMessage(Message.obtain(activity.getHandler(), ActivityGameGL.MESSAGE_LINE_DESTROYER_PROGRESS_COUNTERUPDATE, chargingLineDestroyerScore, progress));
		}
		
	}
	
	private void pickNextRandomBlock() {
		// pick random block type and create it
		int type = (int)(Math.round(Math.random() * (maxBlockChoice-minBlockChoice)) + minBlockChoice);
		// The preview block gets its own empty array instead of the shared board.
		nextBlock = new BlockOutBlock(blockIDCounter++, BlockOutBlock.BLOCKS[type], new Cube[virtualBoard.length], grid, this);
		renderer.setNextBlock(nextBlock);
	}
	
	private void makeNewRandomBlock() {
		synchronized(boardLock) {
			// The new current block takes the previewed type and works on the shared board. A
			// fresh preview is picked afterwards.
			currentBlock = new BlockOutBlock(blockIDCounter, nextBlock.blockType, virtualBoard, grid, this);
			renderer.setCurrentBlock(currentBlock);
		}
		pickNextRandomBlock();
	}
	
	/**
	 * True when no settled cube is left after the clear. Such a clear scores double.
	 */
	private boolean checkForTidy() {
		for (int z = 0; z < zBlockCount; z++) {
			for (int x = 0; x < xBlockCount; x++) {
				for (int y = 0; y < yBlockCount; y++) {
					int i = getVirtualBoardCoords(x, y, z, xBlockCount, yBlockCount);
					if (virtualBoard[i] != null && virtualBoard[i].getPartOfBlock() == false) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private int checkForFullLayer() {
		int linesRemoved = 0;
		boolean fullLayer = true;
		for (int z = 0; z < zBlockCount; z++) {
			// A layer counts as full only when every cell holds a settled cube, and cells of the
			// falling block don't count. The label lets the first gap skip the rest of the layer.
			x:	for (int x = 0; x < xBlockCount && fullLayer; x++) {
				for (int y = 0; y < yBlockCount && fullLayer; y++) {
					if(virtualBoard[getVirtualBoardCoords(x, y, z, xBlockCount, yBlockCount)] == null ||
							virtualBoard[getVirtualBoardCoords(x,y,z,xBlockCount, yBlockCount)].getPartOfBlock()) {
						fullLayer = false;
						break x;
					} else if(y == (yBlockCount-1) && x == (xBlockCount-1) ) {
						linesRemoved++;
						removeCubesFromLayer(z);
						// Cubes at smaller z sit above the removed layer and are shifted down into
						// it. The scan then starts over.
						moveDownAllBlocks(z-1);
						z = 0;
					}
				}

			}
			fullLayer = true;
		}
		
		renderer.fillIndicesOfCubesFromScratch();
		
		return linesRemoved;
	}
	
	private void removeCubesFromLayer(int z) {
		synchronized(virtualBoard) {
			for(int x = 0; x < xBlockCount; x++) {
				for(int y = 0; y < yBlockCount; y++) {
					virtualBoard[getVirtualBoardCoords(x, y, z, xBlockCount, yBlockCount)] = null;
				}
			}
		}
	}
	
	public final static int getVirtualBoardCoords(int x, int y, int z, int xMax, int yMax) {
		// x varies fastest. In a 5x5 grid, (1, 2, 3) maps to 1 + 10 + 75 = 86.
		return x + y * xMax + z * xMax * yMax;
	}
	
	private void moveDownAllBlocks(int startZ) {
		synchronized(virtualBoard) {
			for(int z = startZ; z >= 0; z--) {
				for(int x = 0; x < xBlockCount; x++) {
					for(int y = 0; y < yBlockCount; y++) {
						int coord = getVirtualBoardCoords(x, y, z, xBlockCount, yBlockCount);
						if(virtualBoard[coord] != null && virtualBoard[coord].getPartOfBlock() == false) {
							virtualBoard[coord].moveDown();
						}
					}
				}
			}
		}
	}
	
	///////////
	// INPUT //
	///////////
	
	// move block 1 cube in the designated direction if possible
	public void moveCurrentBlockUp() {
		synchronized(boardLock) {
			currentBlock.moveToBack();
		}
	}
	
	public void moveCurrentBlockDown() {
		synchronized(boardLock) {
			currentBlock.moveToFront();
		}
	}
	
	public void moveCurrentBlockRight() {
		synchronized(boardLock) {
			currentBlock.moveRight();
		}
	}

	public void moveCurrentBlockLeft() {
		synchronized(boardLock) {
			currentBlock.moveLeft();
		}
	}
	
	// lets the game loop move the block down 1 z-layer right away; always returns true
	public boolean moveCurrentBlockDownOneLayer() {
		moveBlockDown = true;
		return true;
	}
	
	public boolean dropCurrentBlock() {
		synchronized(boardLock) {
			while(currentBlock.moveDown());
			moveBlockDown = true;
		}
		return true;
	}
	
	public void moveCurrentBlockTo(int newCoordX, int newCoordY) {
		synchronized(boardLock) {
			int [] oldCoords = currentBlock.getCoords();
			moveCurrentBlock(newCoordX - oldCoords[0], newCoordY - oldCoords[1]);
		}
	}
	
	public void moveCurrentBlock(int newCoordX, int newCoordY) {
		synchronized(boardLock) {
			if(newCoordX != 0 || newCoordY != 0) {
				if(newCoordX > 0) {
					for(int i = 0; i < newCoordX; i++) {
						moveCurrentBlockRight();
					}
				} else {
					for(int i = 0; i > newCoordX; i--) {
						moveCurrentBlockLeft();
					}
				}
				if(newCoordY > 0) {
					for(int i = 0; i < newCoordY; i++) {
						moveCurrentBlockDown();
					}
				} else {
					for(int i = 0; i > newCoordY; i--) {
						moveCurrentBlockUp();
					}
				}
			}
		}
	}
	
	public void rotateXCurrentBlock(boolean CW) {
		int [] errors = new int[3];
		synchronized(boardLock) {
			// If rotation fails, the shift recorded in errors is undone and rotation is retried in
			// place. Then the block is nudged one cell along y each way and back to the start.
			// Finally up to two z rotations are tried, and they are undone if it still fails.
			if(currentBlock.rotateX(CW, errors) == false) {
				// undo some things we did
				moveCurrentBlock(-errors[0], -errors[1]);
				if(currentBlock.rotateX(CW, null) == false) {

					// try some things that may fix it
					moveCurrentBlock(errors[0], errors[1]+1);

					if(currentBlock.rotateX(CW, errors) == false) {
						moveCurrentBlock(0, -2);
						if(currentBlock.rotateX(CW, errors) == false) {
							moveCurrentBlock(0, 1);
							if(currentBlock.rotateX(CW, errors) == false) {
								// try after rotating around the z axis
								int rotated = 0;
							
								if(currentBlock.rotateZ(true, errors))
									rotated++;
								
								if(currentBlock.rotateZ(true, errors))
									rotated++;
								
								if(currentBlock.rotateX(CW, errors) == false) {
									for(;rotated > 0; rotated--)
										currentBlock.rotateZ(false, errors);
								}
							}
						}
					}
				}
			}
		}
	}

	public void rotateYCurrentBlock(boolean CW) {
		int [] errors = new int[3];
		synchronized(boardLock) {
			// Same fallback as for the x axis, but the nudges go one cell along x.
			if(currentBlock.rotateY(CW, errors) == false) {
				// undo some things we did
				moveCurrentBlock(-errors[0], -errors[1]);
				if(currentBlock.rotateY(CW, null) == false) {

					// try some things that may fix it
					// try right 1
					moveCurrentBlock(errors[0]+1, errors[1]);

					if(currentBlock.rotateY(CW, errors) == false) {
						moveCurrentBlock(-2, 0);
						if(currentBlock.rotateY(CW, errors) == false) {
							moveCurrentBlock(1, 0);
							if(currentBlock.rotateY(CW, errors) == false) {
								// try after rotating around the z axis
								int rotated = 0;
							
								if(currentBlock.rotateZ(true, errors))
									rotated++;
								
								if(currentBlock.rotateZ(true, errors))
									rotated++;
								
								if(currentBlock.rotateY(CW, errors) == false) {
									for(;rotated > 0; rotated--)
										currentBlock.rotateZ(false, errors);
								}
							}
						}
					}
				}
			}
		}
	}

	public void rotateZCurrentBlock(boolean CW) {
		int [] errors = new int[3];
		synchronized(boardLock) {
			// The shifts reported by each failed attempt are undone twice, then one-cell nudges
			// are tried.
			if(currentBlock.rotateZ(CW, errors) == false) {
				moveCurrentBlock(-errors[0], -errors[1]);
				
				errors[0] = 0;
				errors[1] = 0;
				
				if(currentBlock.rotateZ(CW, errors) == false) {
					moveCurrentBlock(-errors[0], -errors[1]);
					
					errors[0] = 0;
					errors[1] = 0;
					
					if(currentBlock.rotateZ(CW, errors) == false) {
						moveCurrentBlock(1, 0);
						if(currentBlock.rotateZ(CW, errors) == false) {
							moveCurrentBlock(-1, 1);
							if(currentBlock.rotateZ(CW, errors) == false) {
								moveCurrentBlock(0, -1);
								currentBlock.rotateZ(CW, errors);
							}
						}
					}

				}
			}
		}
	}
}
