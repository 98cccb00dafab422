/*
 * A single cube of the 3D board: it tracks its cell position, keeps a shared flat board array in
 * step with its moves, and rebuilds index arrays for its filled faces and outline edges from grid
 * vertex indices. The constructor registers the cube at the origin cell and then moves it by (x,
 * y, z) if that is allowed. Each directional helper asks moveAble first and only then calls move.
 * The draw methods copy the prepared indices into caller buffers at the offsets given.
 */
package nl.cynorex.games.blockem3d;

public class Cube {

	/**
	 * 12 edges, each drawn as a pair of line indices, gives 24.
	 */
	public static final int indicesOutlineCount	= 6 * 4;
	/**
	 * 6 faces of two triangles with three indices each gives 36.
	 */
	public static final int indicesSquaresCount	= 6 * 6;

	/**
	 * When true, moveAble treats a cell held by this cube as free, so cubes of the same moving
	 * block do not block each other.
	 */
	private boolean partOfBlock;
	private int xCoord;
	private int yCoord;
	private int zCoord;
	/**
	 * Eight corner vertex indices from the grid: entries 0 to 3 lie at zCoord and entries 4 to 7
	 * at zCoord + 1, set by move.
	 */
	private short[] coords;
	protected int colorR;
	protected int colorG;
	protected int colorB;
	protected int colorA;
	private short[] indicesSquares;
	private short[] indicesOutline;
	private final GameThread gt;
	private final Cube[] virtualBoard;
	private final GridFixedPoint grid;

	private final int xBlockCount;
	private final int yBlockCount;
	private final int zBlockCount;
	/**
	 * Added in multiples of 1 to 5 to the corner indices, so five of the six faces refer to their
	 * own shifted range of vertex indices.
	 */
	private final short offSet;

	public Cube(GameThread _gt, GridFixedPoint grid, Cube[] virtualboard, int x, int y, int z) {
		this.partOfBlock		= true;
		this.xCoord				= 0;
		this.yCoord				= 0;
		this.zCoord				= 0;
		this.coords				= new short[8];
		this.colorR				= 0;
		this.colorG				= 0;
		this.colorB				= 0;
		this.colorA				= 0;
		this.indicesSquares		= new short[indicesSquaresCount];
		this.indicesOutline		= new short[indicesOutlineCount];
		this.gt					= _gt;
		this.virtualBoard		= virtualboard;
		this.grid				= grid;

		int[] dim = gt.getGridDimensions();

		xBlockCount 			= dim[0];
		yBlockCount 			= dim[1];
		zBlockCount 			= dim[2];
		offSet      			= grid.getVertexOffsetForIndices();

		// The cube starts at cell (0,0,0) and claims it only if it is empty, so an existing
		// occupant there is kept.
		int index = GameThread.getVirtualBoardCoords(0	, 0	, 0, xBlockCount, yBlockCount);
		if(virtualBoard[index] == null) {
			virtualBoard[index] = this;
		}

		// moveAble measures from the current (0,0,0), so x, y, z act as an absolute start cell; if
		// refused, the cube stays at the origin with its coords and index arrays still all zero.
		if(moveAble(x, y, z, null)) {
			move(x, y, z);
		}
	}

	/**
	 * Fills six faces of two triangles each; the face in entries 30 to 35 uses the corner indices
	 * with no offset.
	 */
	private void indicesSquares() {
		this.indicesSquares[30] = this.coords[4];
		this.indicesSquares[31] = this.coords[6];
		this.indicesSquares[32] = this.coords[5];
		this.indicesSquares[33] = this.coords[4];
		this.indicesSquares[34] = this.coords[7];
		this.indicesSquares[35] = this.coords[6];

		this.indicesSquares[0] = (short) (this.coords[7] + offSet);
		this.indicesSquares[1] = (short) (this.coords[3] + offSet);
		this.indicesSquares[2] = (short) (this.coords[4] + offSet);
		this.indicesSquares[3] = (short) (this.coords[3] + offSet);
		this.indicesSquares[4] = (short) (this.coords[0] + offSet);
		this.indicesSquares[5] = (short) (this.coords[4] + offSet);

		this.indicesSquares[6]  = (short) (this.coords[5] + offSet * 2);
		this.indicesSquares[7]  = (short) (this.coords[1] + offSet * 2);
		this.indicesSquares[8]  = (short) (this.coords[2] + offSet * 2);
		this.indicesSquares[9]  = (short) (this.coords[2] + offSet * 2);
		this.indicesSquares[10] = (short) (this.coords[6] + offSet * 2);
		this.indicesSquares[11] = (short) (this.coords[5] + offSet * 2);

		this.indicesSquares[12] = (short) (this.coords[0] + offSet * 3);
		this.indicesSquares[13] = (short) (this.coords[2] + offSet * 3);
		this.indicesSquares[14] = (short) (this.coords[1] + offSet * 3);
		this.indicesSquares[15] = (short) (this.coords[0] + offSet * 3);
		this.indicesSquares[16] = (short) (this.coords[3] + offSet * 3);
		this.indicesSquares[17] = (short) (this.coords[2] + offSet * 3);

		this.indicesSquares[18] = (short) (this.coords[6] + offSet * 4);
		this.indicesSquares[19] = (short) (this.coords[3] + offSet * 4);
		this.indicesSquares[20] = (short) (this.coords[7] + offSet * 4);
		this.indicesSquares[21] = (short) (this.coords[6] + offSet * 4);
		this.indicesSquares[22] = (short) (this.coords[2] + offSet * 4);
		this.indicesSquares[23] = (short) (this.coords[3] + offSet * 4);

		this.indicesSquares[24] = (short) (this.coords[0] + offSet * 5);
		this.indicesSquares[25] = (short) (this.coords[1] + offSet * 5);
		this.indicesSquares[26] = (short) (this.coords[4] + offSet * 5);
		this.indicesSquares[27] = (short) (this.coords[4] + offSet * 5);
		this.indicesSquares[28] = (short) (this.coords[1] + offSet * 5);
		this.indicesSquares[29] = (short) (this.coords[5] + offSet * 5);
	}

	/**
	 * Writes the 12 cube edges as start and end index pairs for line drawing.
	 */
	private void indicesOutline() {
		this.indicesOutline[0]  = this.coords[0];
		this.indicesOutline[1]  = this.coords[1];

		this.indicesOutline[2]  = this.coords[1];
		this.indicesOutline[3]  = this.coords[5];

		this.indicesOutline[4]  = this.coords[5];
		this.indicesOutline[5]  = this.coords[4];

		this.indicesOutline[6]  = this.coords[4];
		this.indicesOutline[7]  = this.coords[0];

		this.indicesOutline[8]  = this.coords[1];
		this.indicesOutline[9]  = this.coords[2];

		this.indicesOutline[10] = this.coords[2];
		this.indicesOutline[11] = this.coords[6];

		this.indicesOutline[12] = this.coords[6];
		this.indicesOutline[13] = this.coords[5];

		this.indicesOutline[14] = this.coords[3];
		this.indicesOutline[15] = this.coords[0];

		this.indicesOutline[16] = this.coords[4];
		this.indicesOutline[17] = this.coords[7];

		this.indicesOutline[18] = this.coords[7];
		this.indicesOutline[19] = this.coords[3];

		this.indicesOutline[20] = this.coords[3];
		this.indicesOutline[21] = this.coords[2];

		this.indicesOutline[22] = this.coords[7];
		this.indicesOutline[23] = this.coords[6];
	}

	public void setPartOfBlock(boolean part) {
		this.partOfBlock = part;
	}

	public boolean getPartOfBlock() {
		return partOfBlock;
	}

	public int[] getCoords() {
		return new int[] {xCoord, yCoord, zCoord};
	}

	/**
	 * Reports whether the cell at the current position plus (x, y, z) is inside the board and
	 * either empty or held by a cube flagged partOfBlock. Only the first axis found out of range
	 * is counted in the caller's errors array, and y uses the opposite sign to x and z: with 4
	 * columns, xCoord 3 and x = 1 adds 1 to errors[0], while leaving past the far y edge subtracts
	 * 1 from errors[1].
	 */
	public boolean moveAble(int x, int y, int z, int[] errors) {

		if (errors == null) errors = new int[3];

		int newCoordX = xCoord + x;
		int newCoordY = yCoord + y;
		int newCoordZ = zCoord + z;
		boolean moveable = false;


		if (newCoordX >= xBlockCount) {errors[0]++; return moveable;			}
		else if (newCoordX <    0   ) {errors[0]--; return moveable;			}

		else if (newCoordY >= yBlockCount) {errors[1]--; return moveable;	}
		else if (newCoordY <    0        ) {errors[1]++; return moveable;	}

		else if (newCoordZ >= zBlockCount) {errors[2]++; return moveable;	}
		else if (newCoordZ <    0        ) {errors[2]--; return moveable;	}

		else {
			// Any index that still falls outside the board array counts as not movable rather than
			// failing.
			try {
				int index = GameThread.getVirtualBoardCoords(newCoordX, newCoordY, newCoordZ, xBlockCount, yBlockCount);
				if(virtualBoard[index] == null || virtualBoard[index].getPartOfBlock()) {
					moveable = true;
				} else {
					moveable = false;
				}
			} catch (ArrayIndexOutOfBoundsException e) {	moveable = false;							}
		}

		return moveable;
	}

	/**
	 * The back direction is +1 on y; the other helpers follow the same check-then-move pattern
	 * along their own axis.
	 */
	public boolean moveToBack() {
		boolean moved = false;

		if(this.moveAble(0, 1, 0, null)) {
			this.move(0, 1, 0);
			moved = true;
		}
		return moved;
	}

	public boolean moveToFront() {
		boolean moved = false;

		if(this.moveAble(0, -1, 0, null)) {
			this.move(0, -1, 0);
			moved = true;
		}
		return moved;
	}

	public boolean moveDown() {
		boolean moved = false;

		if(this.moveAble(0, 0, 1, null)) {
			this.move(0, 0, 1);
			moved = true;
		}
		return moved;
	}

	public boolean moveUp() {
		boolean moved = false;

		if(this.moveAble(0, 0, -1, null)) {
			this.move(0, 0, -1);
			moved = true;
		}
		return moved;
	}

	public boolean moveLeft() {
		boolean moved = false;

		if(this.moveAble(-1, 0, 0, null)) {
			this.move(-1, 0, 0);
			moved = true;
		}
		return moved;
	}

	public boolean moveRight() {
		boolean moved = false;

		if(this.moveAble(1, 0, 0, null)) {
			this.move(1, 0, 0);
			moved = true;
		}
		return moved;
	}

	/**
	 * Does no bounds or collision check, so callers must ask moveAble first. The new corners are
	 * computed before the coordinates change; for example, a cube at (2,0,3) moved by (0,0,1) gets
	 * corner 0 from vertCoordsIndex(2,0,4).
	 */
	public void move(int x, int y, int z) {
		short[] newCoords = new short[] {
			grid.vertCoordsIndex(xCoord + x	, yCoord + y	, zCoord + z	),
			grid.vertCoordsIndex(xCoord + 1 + x	, yCoord + y	, zCoord + z	),
			grid.vertCoordsIndex(xCoord + 1 + x	, yCoord + 1 + y, zCoord + z	),
			grid.vertCoordsIndex(xCoord + x	, yCoord + 1 + y, zCoord + z	),

			grid.vertCoordsIndex(xCoord + x	    , yCoord + y	, zCoord + 1 + z	),
			grid.vertCoordsIndex(xCoord + 1 + x	, yCoord + y	, zCoord + 1 + z	),
			grid.vertCoordsIndex(xCoord + 1 + x	, yCoord + 1 + y, zCoord + 1 + z	),
			grid.vertCoordsIndex(xCoord + x	    , yCoord + 1 + y, zCoord + 1 + z	)
		};

		// The old cell is cleared only if it still holds this cube, so a cube that already moved
		// into it is not erased.
		int index = GameThread.getVirtualBoardCoords(xCoord, yCoord, zCoord, xBlockCount, yBlockCount);
		if(this.virtualBoard[index] != null && this.virtualBoard[index].equals(this)) {
			this.virtualBoard[index] = null;
		}

		xCoord += x;
		yCoord += y;
		zCoord += z;

		this.virtualBoard[GameThread.getVirtualBoardCoords(xCoord, yCoord, zCoord, xBlockCount, yBlockCount)] = this;

		this.coords = newCoords;
		this.indicesSquares();
		this.indicesOutline();
	}


	/**
	 * Copies all 36 face indices; the buffer must have room from startFill to startFill + 35.
	 */
	public void draw(short[] indicesFill, int startFill) {

		for(int i = 0; i < indicesSquaresCount; i++) {
			indicesFill[startFill + i] = indicesSquares[i];
		}
	}

	/**
	 * Adds the 24 outline indices after the face indices, so the wireframe buffer needs room up to
	 * startWire + 23.
	 */
	public void draw(short[] indicesFill, int startFill, short[] indicesWireFrame, int startWire) {
		this.draw(indicesFill, startFill);

		for(int i = 0; i < indicesOutlineCount; i++) {
			indicesWireFrame[startWire + i] = indicesOutline[i];
		}
	}

}
