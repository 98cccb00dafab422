/*
 * Models the falling piece of a 3D stacking game as Cube objects placed on a shared board array,
 * plus a matching set of ghost cubes that mark where the piece would land. A shape is a flat list
 * of (x, y, z) cube offsets taken from BLOCKS. The constructor builds the cubes at the horizontal
 * centre of the grid with z 0, and moveDown raises z. Moves shift all cubes after a check of the
 * whole piece. Rotations rewrite the offsets through 3x3 matrices and reposition each cube from
 * its old offset to its new one. Each accepted move or rotation calls updateGhostBlock, which
 * lifts the ghost, applies the same change and drops it again.
 */
package nl.cynorex.games.blockem3d;

public class BlockOutBlock {

	public final int ID;

	private final GameThread gt;

	/**
	 * Cubes of the live piece, built on virtualBoard itself, so their moves are checked against
	 * the cubes already placed.
	 */
	private Cube[] cubes;

	/**
	 * One ghost cube per live cube at the same index, which the ghost draw relies on; each is
	 * built on its own copy of the board array.
	 */
	private Cube[] ghostCubes;

	private final Cube[] virtualBoard;
	private final GridFixedPoint grid;

	/**
	 * Block position in grid cells; z 0 is the start row, and moveDown increases z.
	 */
	private int xCoord, yCoord, zCoord;

	private final int xBlockCount, yBlockCount, zBlockCount;

	/**
	 * Index ranges into BLOCKS for each difficulty. They overlap, and the hard range ends at the
	 * last shape, which is set in the static block.
	 */
	public static final int easyBoundaryMin = 0;
	public static final int easyBoundaryMax = 5;
	public static final int mediumBoundaryMin = 2;
	public static final int mediumBoundaryMax = 10;
	public static final int hardBoundaryMin = 7;
	public static final int hardBoundaryMax;

	public static int[][] BLOCKS;
	/**
	 * Length of the largest shape array in ints, which is three per cube. Example: the eight-cube
	 * shape gives 24.
	 */
	static int maxCubesPerBlock = 0;
	static {
		BLOCKS = new int[][] {
				//every three numbers are the (x, y, z) offset of one cube relative to the block position
				{ 0,		0,		0 },

				{ 0,		0,		0,
					0,		1,		0 },

				{ -1,	0,		0,
					0,		0,		0,
					1,		0,		0 },

				{ -1,	0,		0,
					0,		0,		0,
					1,		0,		0,
					0,		1,		0 },

				{ 0,		0,		0,
					0,		1,		0,
					1,		0,		0 },

				{ -1,	0,		0,
					0,		0,		0,
					0,		1,		0,
					1,		1,		0 },

				{ 0,		0,		-1,
					0,		0,		0,
					0,		1,		0,
					1,		0,		0 },

				{ -1,	0,		0,
					0,		0,		0,
					-1,		1,		0,
					0,		1,		0 },

				{ -1,	0,		0,
					0,		0,		0,
					1,		0,		0,
					2,		0,		0 },

				{ 0,		-1,		0,
					0,		0,		0,
					0,		1,		0,
					1,		1,		0 },

				{ 0,		0,		-1,
					0,		0,		0,
					1,		0,		0,
					0,		1,		0 },

				{ 0,		0,		0,
					0,		1,		0,
					1,		0,		0 },

				{ 0,		0,		0,
					1,		0,		0,
					-1,		0,		0,
					0,		-1,		0,
					0,		1,		0 },

				{ 0,		0,		0,
					1,		0,		0,
					0,		1,		0,
					1,		1,		0,
					1,		0,		-1,
					0,		1,		-1,
					1,		1,		-1,
					0,		0,		-1 },

				{ -1,	0,		0,
					0,		0,		0,
					1,		0,		0,
					0,		1,		0 },

				{ 0,		0,		0,
					1,		1,		0 }
		};

		for(int i=0; i<BLOCKS.length; i++) {
			maxCubesPerBlock = Math.max(maxCubesPerBlock, BLOCKS[i].length);
		}
		hardBoundaryMax = BLOCKS.length - 1;
	}

	/**
	 * Current offsets of the piece, three ints per cube; replaced by the rotated array after each
	 * accepted rotation.
	 */
	public int[] blockType;

	private int movedDown = 0;
	private int movedUp = 0;
	private int movedToFront = 0;
	private int movedToBack = 0;
	private int movedLeft = 0;
	private int movedRight = 0;


	/**
	 * Row-major integer matrices equal to what rotateMatrixX, Y and Z give at 90 degrees, where
	 * cos is 0 and sin is 1.
	 */
	private int[] rotateMatrixX90 = new int[] { 1, 0, 0, 0, 0, -1, 0, 1, 0 };
	private int[] rotateMatrixY90 = new int[] { 0, 0, 1, 0, 1, 0, -1, 0, 0 };
	private int[] rotateMatrixZ90 = new int[] { 0, -1, 0, 1, 0, 0, 0, 0, 1 };

	/**
	 * These equal 8 × 36 and 8 × 24, the fill and wire index strides that draw advances per cube,
	 * times the eight cubes of the largest shape.
	 */
	public static int maxIndicesFillCount = 288;
	public static int maxIndicesWireCount = 192;

	public BlockOutBlock(int ID, int[] blockType, Cube[] virtualboard, GridFixedPoint grid, GameThread _gt) {
		this.ID = ID;
		gt = _gt;

		this.blockType = blockType;
		this.virtualBoard = virtualboard;
		this.grid = grid;

		int[] dim = gt.getGridDimensions();
		this.xBlockCount = dim[0];
		this.yBlockCount = dim[1];
		this.zBlockCount = dim[2];

		//always start at 0 and middle of the grid
		this.xCoord = xBlockCount / 2;
		this.yCoord = yBlockCount / 2;
		this.zCoord = 0;

		// convertToCubes assigns its field only on success, so a shape that can't be walked into
		// place leaves an empty array here instead of a partial one.
		if(!convertToCubes(true)) {
			ghostCubes = new Cube[0];
		}
		if(!convertToCubes(false)) {
			cubes = new Cube[0];
		}
		// A zero shift only drops the new ghost to its landing spot.
		updateGhostBlock(0, 0, 0, false, null);
	}

	public synchronized Cube[] getCubes() {
		return cubes;
	}
	public synchronized void setPartOfBlock(boolean partOf) {
		for(Cube c : cubes) {
			c.setPartOfBlock(partOf);
		}
	}
	//int[]{ fillIndex, wireIndex }
	public int[] draw(short[] indicesFill, int startFill, short[] indicesWire, int startWire) {
		for(int i=0; i<cubes.length; i++) {
			cubes[i].draw(indicesFill, startFill, indicesWire, startWire);
			startFill += 36;
			startWire += 24;
		}
		return new int[] { startFill, startWire };
	}

	/**
	 * Also writes 36 ghost indices per cube, using ghostCubes[i] alongside cubes[i], so ghostCubes
	 * must be at least as long as cubes.
	 */
	public int[] draw(short[] indicesFill, int startFill, short[] indicesWire, int startWire, short[] indicesGhost, int startGhost) {
		for(int i=0; i<cubes.length; i++) {
			cubes[i].draw(indicesFill, startFill, indicesWire, startWire);
			startFill += 36;
			startWire += 24;

			ghostCubes[i].draw(indicesGhost, startGhost);
			startGhost += 36;
		}
		return new int[] { startFill, startWire, startGhost };
	}


	/**
	 * Places every cube at the block position, then walks it to its offset one cell at a time with
	 * the cube's own move methods, and stops with false at the first refused step.
	 */
	private synchronized boolean convertToCubes(boolean ghostBlock) {
		Cube[] ret = new Cube[blockType.length / 3];
		for(int i=0; i<ret.length; i++) {
			if(ghostBlock) {
				// A shallow copy, so later slot changes in virtualBoard do not appear in a ghost
				// cube's array.
				Cube[] ghostBoard = new Cube[virtualBoard.length];
				System.arraycopy(virtualBoard, 0, ghostBoard, 0, virtualBoard.length);
				ret[i] = new Cube(gt, grid, ghostBoard, xCoord, yCoord, zCoord);
			} else {
				ret[i] = new Cube(gt, grid, virtualBoard, xCoord, yCoord, zCoord);
			}

			int offX = blockType[(i * 3)];
			int offY = blockType[(i * 3)+1];
			// The +1 makes a z offset of 0 take one moveDown step and an offset of -1 take none.
			// Example: offset (-1, 0, 0) gives one moveLeft and one moveDown.
			int offZ = blockType[(i * 3) + 2] + 1;
			boolean toRight = offX > 0;
			boolean toBack = offY > 0;
			boolean toDown = offZ > 0;
			if(toRight) {
				for(int x=0; x<Math.abs(offX); x++) {
					if(!ret[i].moveRight()) {
						return false;
					}
				}
			} else {
				for(int x=0; x<Math.abs(offX); x++) {
					if(!ret[i].moveLeft()) {
						return false;
					}
				}
			}
			if(toBack) {
				for(int y=0; y<Math.abs(offY); y++) {
					if(!ret[i].moveToBack()) {
						return false;
					}
				}
			} else {
				for(int y=0; y<Math.abs(offY); y++) {
					if(!ret[i].moveToFront()) {
						return false;
					}
				}
			}
			if(toDown) {
				for(int z=0; z<Math.abs(offZ); z++) {
					if(!ret[i].moveDown()) {
						return false;
					}
				}
			} else {
				for(int z=0; z<Math.abs(offZ); z++) {
					if(!ret[i].moveUp()) {
						return false;
					}
				}
			}
		}
		if(ghostBlock) {
			ghostCubes = ret;
		} else {
			cubes = ret;
		}
		return true;
	}
	//Multiply Matrix Vector Double
	private int[] multiplyMatrixVectorDouble(int[] v, double[] m) {
		int[] vector = new int[v.length];
		for(int vectorCount=0; vectorCount<v.length/3; vectorCount++) {
			vector[vectorCount*3] = (int) Math.round((v[vectorCount*3] * m[0]) + (v[(vectorCount *3)+1]) * m[3] + (v[(vectorCount*3) + 2] * m[6]));
			vector[(vectorCount*3)+1] = (int) Math.round((v[vectorCount*3] * m[1]) + (v[(vectorCount *3)+1]) * m[4] + (v[(vectorCount*3) + 2] * m[7]));
			vector[(vectorCount*3)+2] = (int) Math.round((v[vectorCount*3] * m[2]) + (v[(vectorCount *3)+1]) * m[5] + (v[(vectorCount*3) + 2] * m[8]));
		}
		return vector;
	}
	//Multiply Matrix Vector Int
	private int[] multiplyMatrixVectorInt(int[] v, int[] m) {
		int[] vector = new int[v.length];
		for(int vectorCount=0; vectorCount<v.length/3; vectorCount++) {
			vector[vectorCount*3] = (v[vectorCount*3] * m[0]) + (v[(vectorCount *3)+1]) * m[3] + (v[(vectorCount*3) + 2] * m[6]);
			vector[(vectorCount*3)+1] = (v[vectorCount*3] * m[1]) + (v[(vectorCount *3)+1]) * m[4] + (v[(vectorCount*3) + 2] * m[7]);
			vector[(vectorCount*3)+2] = (v[vectorCount*3] * m[2]) + (v[(vectorCount *3)+1]) * m[5] + (v[(vectorCount*3) + 2] * m[8]);
		}
		return vector;
	}
	/**
	 * The matrix is read as row-major and multiplied from the left by row vectors, so the result
	 * turns opposite to the column-vector convention for the same angle.
	 */
	private double[] rotateMatrixX(int degrees) {
		double radians = degrees * (Math.PI / 180);
		double cos = Math.cos(radians);
		double sin = Math.sin(radians);

		return new double[] { 1, 0, 0, 0, cos, -sin, 0, sin, cos };
	}
	private double[] rotateMatrixY(int degrees) {
		double radians = degrees * (Math.PI / 180);
		double cos = Math.cos(radians);
		double sin = Math.sin(radians);

		return new double[] { cos, 0, sin, 0, 1, 0, -sin, 0, cos };
	}
	private double[] rotateMatrixZ(int degrees) {
		double radians = degrees * (Math.PI / 180);
		double cos = Math.cos(radians);
		double sin = Math.sin(radians);

		return new double[] { cos, -sin, 0, sin, cos, 0, 0, 0, 1 };
	}
	/**
	 * Subtracts each cube's old offset, which brings every cube back to the block position.
	 */
	private void moveCubesBackToZero(Cube[] cubesToChange, int[] old) {
		for(int i=0; i<cubesToChange.length; i++) {
			cubesToChange[i].move(-old[(i * 3)], -old[(i * 3) + 1], -old[(i * 3) + 2]);
		}
	}

	private void moveCubesToBlockType(Cube[] cubesToChange, int[] target) {
		for(int i=0; i<cubesToChange.length; i++) {
			cubesToChange[i].move(target[(i * 3)], target[(i * 3) + 1], target[(i * 3) + 2]);
		}
	}
	/**
	 * Cube i always uses triple i of old and target. Each target is tested with moveAble while the
	 * cubes sit at the origin, so either all cubes go to the target or all return to the old
	 * offsets. moveAble fills errors, and a scratch array is used when null is passed.
	 */
	private synchronized boolean insertNewBlockType(Cube[] cubesToChange, int[] old, int[] target, int[] errors) {
		//first move the cubes back to the "zero" blockType position
		moveCubesBackToZero(cubesToChange, old);
		if(errors == null) {
			errors = new int[3];
		}

		//then check if all the rotated cubes can be placed. If not, move cubes back to the old blockType
		for(int i=0; i<cubesToChange.length; i++) {
			//if an cube is not moveAble
			if(!cubesToChange[i].moveAble(target[(i * 3)], target[(i * 3) + 1], target[(i * 3) + 2], errors)) {
				//put all cubes back in their old positions
				moveCubesToBlockType(cubesToChange, old);
				return false;
			}
		}

		//if no errors were found, move the cubes to the new blockType
		moveCubesToBlockType(cubesToChange, target);

		return true;
	}
	private static final int MOVEMENT_SUCCESS = 0;
	private static final int MOVEMENT_ERROR_X_SMALL = 1;
	private static final int MOVEMENT_ERROR_X_BIG = 2;
	private static final int MOVEMENT_ERROR_Y_SMALL = 3;
	private static final int MOVEMENT_ERROR_Y_BIG = 4;
	private static final int MOVEMENT_ERROR_Z_SMALL = 5;
	private static final int MOVEMENT_ERROR_Z_BIG = 6;
	private static final int MOVEMENT_ERROR_SPOT_TAKEN = 7;
	private static final int MOVEMENT_ERROR_NO_CUBES = 8;
	/**
	 * Checks cubes in order and returns the first failure: for each cube, x bounds, then y, then
	 * z, then the board cell. A cell whose cube reports getPartOfBlock true is not counted as
	 * taken. Example: in a grid 5 wide, a cube at x 4 shifted by +1 gives MOVEMENT_ERROR_X_BIG.
	 * With no cubes the result is MOVEMENT_ERROR_NO_CUBES, which the move methods treat as a
	 * failure.
	 */
	private int checkMovement(int xOff, int yOff, int zOff) {
		for(int cubeIndex=0; cubeIndex < cubes.length; cubeIndex++) {
			int[] coords = cubes[cubeIndex].getCoords();
			int xCoord = coords[0] + xOff;
			int yCoord = coords[1] + yOff;
			int zCoord = coords[2] + zOff;
			if(xCoord >= xBlockCount) {
				return MOVEMENT_ERROR_X_BIG;
			} else if(xCoord < 0) {
				return MOVEMENT_ERROR_X_SMALL;
			} else if(yCoord >= yBlockCount) {
				return MOVEMENT_ERROR_Y_BIG;
			} else if(yCoord < 0) {
				return MOVEMENT_ERROR_Y_SMALL;
			} else if(zCoord >= zBlockCount) {
				return MOVEMENT_ERROR_Z_BIG;
			} else if(zCoord < 0) {
				return MOVEMENT_ERROR_Z_SMALL;
			} else {
				int index = GameThread.getVirtualBoardCoords(xCoord, yCoord, zCoord, xBlockCount, yBlockCount);
				if(virtualBoard[index] != null && !virtualBoard[index].getPartOfBlock()) {
					return MOVEMENT_ERROR_SPOT_TAKEN;
				}
			}
		}
		return (cubes.length > 0) ? MOVEMENT_SUCCESS : MOVEMENT_ERROR_NO_CUBES;
	}
	/**
	 * Cells the ghost was last dropped; updateGhostBlock lifts the ghost by this amount before
	 * applying a change.
	 */
	private int ghostMovedDown = 0;
	/**
	 * Each ghost cube takes the shift only if moveAble allows it. With rotation set, the ghost is
	 * re-inserted from the old blockType to newb, so callers must pass it before blockType is
	 * replaced.
	 */
	private synchronized void updateGhostBlock(int xAxis, int yAxis, int zAxis, boolean rotation, int[] newb) {
		for(int i=0; i<ghostCubes.length; i++) {
			for(int z=0; z<ghostMovedDown; z++) {
				ghostCubes[i].moveUp();
			}
			if(ghostCubes[i].moveAble(xAxis, yAxis, zAxis, null)) {
				ghostCubes[i].move(xAxis, yAxis, zAxis);
			}
		}
		if(rotation) {
			insertNewBlockType(ghostCubes, blockType, newb, null);
		}
		//start high, lowered to the smallest drop every ghost cube can make
		ghostMovedDown = 1000;
		for(int i=0; i<ghostCubes.length; i++) {
			//count how far ghostCubes[i] can move down
			int teller;
			// Counts depths, from the current place, that moveAble accepts, and stops at the first
			// refused one.
			for(teller=0; ghostCubes[i].moveAble(0, 0, teller + 1, null); teller++);
			//only need to keep the lowest that all cubes can be..
			ghostMovedDown = Math.min(ghostMovedDown, teller);
		}
		for(int i=0; i<ghostCubes.length; i++) {
			for(int z=0; z<ghostMovedDown; z++) {
				ghostCubes[i].moveDown();
			}
		}
	}
	public int[] getCoords() {
		return new int[] { xCoord, yCoord, zCoord };
	}
	/**
	 * Shape and ghost change only if every rotated cube fits. The ghost is updated before
	 * blockType is replaced because it needs the old offsets.
	 */
	public synchronized boolean rotateX(boolean CW, int[] errors) {
		int[] newb;
		if(CW) {
			newb = multiplyMatrixVectorDouble(blockType, rotateMatrixX(90));
		} else {
			newb = multiplyMatrixVectorDouble(blockType, rotateMatrixX(-90));
		}
		if(insertNewBlockType(cubes, blockType, newb, errors)) {
			updateGhostBlock(0, 0, 0, true, newb);
			blockType = newb;
			return true;
		}
		return false;
	}
	/**
	 * Same steps as rotateX, about the Y axis.
	 */
	public synchronized boolean rotateY(boolean CW, int[] errors) {
		int[] newb;
		if(CW) {
			newb = multiplyMatrixVectorDouble(blockType, rotateMatrixY(90));
		} else {
			newb = multiplyMatrixVectorDouble(blockType, rotateMatrixY(-90));
		}
		if(insertNewBlockType(cubes, blockType, newb, errors)) {
			updateGhostBlock(0, 0, 0, true, newb);
			blockType = newb;
			return true;
		}
		return false;
	}
	/**
	 * Same steps as rotateX, about the Z axis.
	 */
	public synchronized boolean rotateZ(boolean CW, int[] errors) {
		int[] newb;
		if(CW) {
			newb = multiplyMatrixVectorDouble(blockType, rotateMatrixZ(90));
		} else {
			newb = multiplyMatrixVectorDouble(blockType, rotateMatrixZ(-90));
		}
		if(insertNewBlockType(cubes, blockType, newb, errors)) {
			updateGhostBlock(0, 0, 0, true, newb);
			blockType = newb;
			return true;
		}
		return false;
	}
	/**
	 * The whole piece is checked before any cube moves, so a refused move leaves the cubes, the
	 * coordinates and the ghost unchanged.
	 */
	public synchronized boolean moveDown() {
		if(checkMovement(0, 0, 1) == MOVEMENT_SUCCESS) {
			for(int i=0; i<cubes.length; i++) {
				cubes[i].moveDown();
			}
			movedDown += 1;
			zCoord += 1;
			updateGhostBlock(0, 0, 1, false, null);
			return true;
		} else {
			return false;
		}
	}
	public synchronized boolean moveUp() {
		if(checkMovement(0, 0, -1) == MOVEMENT_SUCCESS) {
			for(int i=0; i<cubes.length; i++) {
				cubes[i].moveUp();
			}
			movedUp += 1;
			zCoord -= 1;
			updateGhostBlock(0, 0, -1, false, null);
			return true;
		} else {
			return false;
		}
	}
	public synchronized boolean moveLeft() {
		if(checkMovement(-1, 0, 0) == MOVEMENT_SUCCESS) {
			for(int i=0; i<cubes.length; i++) {
				cubes[i].moveLeft();
			}
			movedLeft += 1;
			xCoord -= 1;
			updateGhostBlock(-1, 0, 0, false, null);
			return true;
		} else {
			return false;
		}
	}
	public synchronized boolean moveRight() {
		if(checkMovement(1, 0, 0) == MOVEMENT_SUCCESS) {
			for(int i=0; i<cubes.length; i++) {
				cubes[i].moveRight();
			}
			movedRight += 1;
			xCoord += 1;
			updateGhostBlock(1, 0, 0, false, null);
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Uses the same check, move and ghost steps as moveDown, with a y shift of +1 for the cubes
	 * and the ghost.
	 */
	public synchronized boolean moveToBack() {
		if(checkMovement(0, 1, 0) == MOVEMENT_SUCCESS) {
			for(int i=0; i<cubes.length; i++) {
				cubes[i].moveToBack();
			}
			movedToBack += 1;
			yCoord -= 1;
			updateGhostBlock(0, 1, 0, false, null);
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Uses the same check, move and ghost steps, with a y shift of -1 for the cubes and the ghost.
	 */
	public synchronized boolean moveToFront() {
		if(checkMovement(0, -1, 0) == MOVEMENT_SUCCESS) {
			for(int i=0; i<cubes.length; i++) {
				cubes[i].moveToFront();
			}
			movedToFront += 1;
			yCoord += 1;
			updateGhostBlock(0, -1, 0, false, null);
			return true;
		} else {
			return false;
		}
	}

}
