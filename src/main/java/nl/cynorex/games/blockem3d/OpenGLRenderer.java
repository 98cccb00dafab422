/*
 * Draws a 3D grid with its settled cubes and the current block through the OpenGL ES 1.x
 * fixed-function pipeline, then draws a 2D overlay with the next block, fading message textures,
 * the level number and the pause or loading screens. onSurfaceCreated uploads the grid geometry
 * and sets up blending, culling and lighting. onSurfaceChanged allocates eight stereo textures and
 * a TextureFactory, and onDrawFrame then draws the scene and the overlay each frame. Game code
 * feeds cubes, blocks, messages and tilt through the public setters, and the index buffers it
 * shares with drawing are guarded by locks on indicesBufferFill and on the block objects. One
 * stereo mode draws each eye under a colour mask, copies it into four power-of-two textures and
 * adds them back on a square.
 */
package nl.cynorex.games.blockem3d;

import android.content.SharedPreferences;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/*
 * contains all the necessary functions for drawing the fixed grid, the static cubes on the grid, the shouts and the current block.
 */
public class OpenGLRenderer implements GLSurfaceView.Renderer {
	/* fields used to identify the type of OpenGL surface */
	private boolean opengles11Extpack = false, fboSupported = false, vboSupported = false, state_3d;
	/**
	 * Powers of two whose sum is the view height, or the nearest such sum below it, set by
	 * setMinAndMaxSize. The stereo render square of side maxSize + minSize is split into pieces of
	 * these sides, and despite the names either one can be the larger.
	 */
	private int maxSize = 0, minSize = 0;
	/**
	 * Board size in cubes from the activity: x and y size the index arrays, and zBlockCount is the
	 * number of depth layers, each with its own fill buffer.
	 */
	private final int xBlockCount, yBlockCount, zBlockCount;

	/* fields */
	private Cube[] virtualBoard;
	/**
	 * Side of the square viewport used by both the 3D and the 2D projection; the aspect of 1 in
	 * both gluPerspective calls matches it.
	 */
	private int height;
	private ActivityGameGL activity;
	private GridFixedPoint grid;
	int counter;
	long time;
	boolean firstTime = true;

	/* fields for the loading screen */
	public boolean loadingDrawn = false;
	/**
	 * Replaced in every onSurfaceChanged. onDrawFrame uses it for every overlay texture and for
	 * stepwise loading, so no frame can be drawn before onSurfaceChanged has run.
	 */
	private TextureFactory textureFactory;
	/**
	 * Set once the TextureFactory reports the last texture loaded, and reset to false by
	 * onSurfaceChanged.
	 */
	public boolean doneLoadingTextures = false;

	/* fields for accelerometer */
	private float xMatrixOffset, xMatrixCali, yMatrixOffset, yMatrixCali;
	private static final int historyLength = 6;
	/**
	 * xMatrixOffset and yMatrixOffset hold the running average of the last historyLength tilt
	 * samples kept in these rings. onDrawFrame rotates the board by them, in degrees, minus the
	 * Cali values stored by calibrationOffsets.
	 */
	private float[] xMatrixOffsetHistory = new float[historyLength], yMatrixOffsetHistory = new float[historyLength];
	/**
	 * filled counts warm-up samples up to historyLength. replacerX and replacerY are the next ring
	 * slots to overwrite, and each advances on its own.
	 */
	private int filled = 0, replacerX = 0, replacerY = 0;

	/*
	 * fields used to store information of the cubes: indices of the triangles,
	 * reference to a bufferObject and boundaries of the cubes
	 */
	private short[] indicesFill, indicesWire;
	/**
	 * One direct index buffer per depth layer. The array object is also the lock that guards all
	 * fill buffers, the wire buffer and zBoundaries across threads. indicesFill holds one layer at
	 * a time at 36 indices per cube, while indicesWire holds the whole board at 24 per cube.
	 */
	ShortBuffer[] indicesBufferFill = null;
	private ShortBuffer indicesBufferWire = null;
	/**
	 * Entries 0 to zBlockCount-1 give the number of fill indices written in each layer's buffer,
	 * and the last entry gives the number of wire indices in the shared wire buffer. Drawing reads
	 * these counts, not the buffer limits.
	 */
	private int[] zBoundaries;

	/* fields used for the current and the nextBlock */
	private BlockOutBlock currentBlock = null, nextBlock = null;
	/**
	 * Scratch arrays sized for the largest block. The block draw calls fill them, and only the
	 * returned counts are copied into the matching direct buffers.
	 */
	private short[] indicesCurrentBlockFill, indicesCurrentBlockWire,
			indicesCurrentGhostFill, indicesNextBlockFill,
			indicesNextBlockWire;
	private ShortBuffer indicesBufferCurrentBlockFill,
			indicesBufferCurrentGhostFill = null,
			indicesBufferCurrentBlockWire, indicesBufferNextBlockFill,
			indicesBufferNextBlockWire;

	/* names of the vbo buffers for vertices, normals, colors and indices */
	public static int verticesBufferName, normalsBufferName, colorsBufferName,
			indicesBufferName;

	/* settings for translation etc */
	boolean lightingChanged = false, lighting = true;
	/**
	 * semiAntiAlias is passed to grid.draw. stereoScope turns stereo on, and stereoType picks
	 * texture composition (true) or two direct colour-masked passes (false).
	 */
	private boolean semiAntiAlias = true, stereoScope = false, stereoType = true;
	float rotateAngle = 1.8f;

	/* value for stereoscopic colors */
	public static final int RED = 0;
	public static final int CYAN = 1;
	public static final int GREEN = 2;
	public static final int BLUE = 3;
	public static final int MAGENTA = 4;

	
	
	/**
	 * Eye separation in model units: the textured stereo mode shifts the left eye by +offset and
	 * the right eye by -offset.
	 */
	private float offset = 0.2f;
	/**
	 * Colour-mask channels per eye: red for the left eye and green plus blue for the right, until
	 * setGlasses changes them.
	 */
	private boolean leftR = true;
	private boolean leftG = false;
	private boolean leftB = false;
	private boolean rightR = false;
	private boolean rightG = true;
	private boolean rightB = true;

	/*
	 * properties used for fbo's: framebuffer objects, the textures they
	 * render to and their depth renderbuffers
	 */
	private int[] framebufferIDs;
	private int[] renderbufferIDs;
	/**
	 * Textures 4 to 7 receive the left eye's four pieces and 0 to 3 the right eye's, in the order
	 * bottom, main, side, corner. framebufferIDs and renderbufferIDs are read only when
	 * fboSupported is true.
	 */
	private int[] textureIDs;
	private FloatBuffer textureBuffer, shoutBuffer, textureBufferShout;
	/**
	 * Six indices forming triangles 0-3-1 and 1-3-2, which cover any four-corner quad; the shout
	 * quad and the four stereo quads all share it.
	 */
	private ShortBuffer indexBuffer;
	private FloatBuffer stereoBufferBottom, stereoBufferMain, stereoBufferSide,
			stereoBufferCorner;

	private int stereoIndicesLength;

	/**
	 * Centring offsets for the next-block preview, computed in setNextBlock.
	 */
	private float offx = 0, offy = 0, offz = 0;

	/**
	 * Where the preview is placed before scaling; setNextBlock recomputes it from the board width.
	 */
	private float positionX = 0, positionY = 0, positionZ = -5;

	/**
	 * Preview scale, at most one half and at most one over the block's largest extent, so that
	 * extent becomes at most one unit before the final 1.2 stretch.
	 */
	private float scaleFactor = 1;
	/**
	 * lastTime and rotation drive the preview's spin in degrees, advanced from wall-clock time in
	 * showNextBlock.
	 */
	private long lastTime = System.currentTimeMillis();
	private int rotation = 0;

	/**
	 * True once onSurfaceChanged has created the textures and the TextureFactory.
	 */
	private boolean ready = false;

	/**
	 * Indices into startTime, one per message kind. CHAINBONUS_TIMER takes slot 0, so seven slots
	 * cover them all.
	 */
	private static final int GAMEOVER_TIMER = 1;
	private static final int SCOREUPDATE_TIMER = 2;
	private static final int DUBBLELINE_TIMER = 3;
	private static final int NUKE_TIMER = 4;
	private static final int TIDY_TIMER = 5;
	private static final int NEWLEVEL_TIMER = 6;
	private static final int CHAINBONUS_TIMER = 0;

	/**
	 * Start of each message animation in milliseconds. A value of 0 means not started, and
	 * drawAnimatedTexture stamps the current time on its first call.
	 */
	private long[] startTime = new long[7];
	/**
	 * scoreUpdate is a texture index passed straight to bindTexture, or -1 for none. lineCleared
	 * is shown only for 2 to 4. nuke values 0 and 1 select two textures, and any other value shows
	 * nothing.
	 */
	private int scoreUpdate = -1;
	private int lineCleared = -1;
	private int nuke = -1;
	/**
	 * The Editted flags record that the digits were already written into the chain bonus or level
	 * texture, so each texture is edited once per new value rather than every frame.
	 */
	private boolean gameOver = false, showChainBonus = false,
			chainBonusTextureEditted = false;
	private double chainBonus = 0;
	private boolean tidy = false;
	private boolean newLevel = false;
	private int currentLevel = 0;
	private boolean levelTextureEditted = false;

	/**
	 * Sets up only client-side buffers and reads preferences; no GL call is made, since the GL
	 * context exists only inside the renderer callbacks.
	 */
	public OpenGLRenderer(ActivityGameGL act, Cube[] virtualBoard,
			GridFixedPoint gamePlane, int height) {
		activity = act;
		grid = gamePlane;
		this.virtualBoard = virtualBoard;
		this.height = height;

		// get the dimensions of the game in blocks
		int[] dim = act.getGridDimensions();
		// getGridDimensions is read as x, y and z counts in cubes.
		xBlockCount = dim[0];
		yBlockCount = dim[1];
		zBlockCount = dim[2];

		// create indices and allocate their corresponding buffers
		indicesFill = new short[xBlockCount * yBlockCount * 36];
		// One layer of x*y cubes needs x*y*36 fill indices, for example 900 shorts for a 5 by 5
		// layer. The wire array covers every layer at 24 per cube.
		indicesWire = new short[xBlockCount * yBlockCount * zBlockCount * 24];
		indicesBufferFill = new ShortBuffer[zBlockCount];

		ByteBuffer vbb = null;

		// Direct buffers in native byte order are needed because GL reads them outside the Java
		// heap. Each layer buffer can hold a full layer at 2 bytes per short.
		for (int i = 0; i < zBlockCount; i++) {
			vbb = ByteBuffer.allocateDirect(indicesFill.length * 2);
			vbb.order(ByteOrder.nativeOrder());
			indicesBufferFill[i] = vbb.asShortBuffer();
		}
		vbb = ByteBuffer.allocateDirect(indicesWire.length * 2);
		vbb.order(ByteOrder.nativeOrder());
		indicesBufferWire = vbb.asShortBuffer();

		// One count per layer plus one for the wire buffer.
		zBoundaries = new int[zBlockCount + 1];

		indicesCurrentBlockFill = new short[BlockOutBlock.maxIndicesFillCount];
		indicesCurrentBlockWire = new short[BlockOutBlock.maxIndicesWireCount];
		indicesCurrentGhostFill = new short[BlockOutBlock.maxIndicesFillCount];
		indicesNextBlockFill = new short[BlockOutBlock.maxIndicesFillCount];
		indicesNextBlockWire = new short[BlockOutBlock.maxIndicesWireCount];

		vbb = ByteBuffer.allocateDirect(BlockOutBlock.maxIndicesFillCount * 2);
		vbb.order(ByteOrder.nativeOrder());
		indicesBufferCurrentBlockFill = vbb.asShortBuffer();

		vbb = ByteBuffer.allocateDirect(BlockOutBlock.maxIndicesFillCount * 2);
		vbb.order(ByteOrder.nativeOrder());
		indicesBufferCurrentGhostFill = vbb.asShortBuffer();

		vbb = ByteBuffer.allocateDirect(BlockOutBlock.maxIndicesWireCount * 2);
		vbb.order(ByteOrder.nativeOrder());
		indicesBufferCurrentBlockWire = vbb.asShortBuffer();

		vbb = ByteBuffer.allocateDirect(BlockOutBlock.maxIndicesFillCount * 2);
		vbb.order(ByteOrder.nativeOrder());
		indicesBufferNextBlockFill = vbb.asShortBuffer();

		vbb = ByteBuffer.allocateDirect(BlockOutBlock.maxIndicesWireCount * 2);
		vbb.order(ByteOrder.nativeOrder());
		indicesBufferNextBlockWire = vbb.asShortBuffer();

		// create vertices, indices and texture data for the shouts
		float[] verticesShout = new float[] { 0.0f, 0.0f, 1.0f, 0.0f, 1.0f,
				1.0f, 0.0f, 1.0f };

		float[] texture = new float[] { 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f,
				0.0f, 1.0f, };

		// The vertices are the unit square (0,0), (1,0), (1,1), (0,1). These shout coordinates
		// give s = 1 - x and t = y, so shout textures are mirrored left to right compared with
		// textureBuffer's straight mapping.
		float[] texture_shout = new float[] { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
				1.0f, 1.0f, 1.0f, };

		short[] indices = new short[] { 0, 3, 1, 1, 3, 2 };

		// vertex and texture buffers
		stereoIndicesLength = indices.length;
		// stereoIndicesLength is 6, the index count of one quad, and is used for every textured
		// quad draw.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(verticesShout.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		shoutBuffer = byteBuf.asFloatBuffer();
		shoutBuffer.put(verticesShout);
		shoutBuffer.position(0);

		byteBuf = ByteBuffer.allocateDirect(texture.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		textureBuffer = byteBuf.asFloatBuffer();
		textureBuffer.put(texture);
		textureBuffer.position(0);

		byteBuf = ByteBuffer.allocateDirect(texture_shout.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		textureBufferShout = byteBuf.asFloatBuffer();
		textureBufferShout.put(texture_shout);
		textureBufferShout.position(0);

		// index buffer
		byteBuf = ByteBuffer.allocateDirect(indices.length * 2);
		byteBuf.order(ByteOrder.nativeOrder());
		indexBuffer = byteBuf.asShortBuffer();
		indexBuffer.put(indices);
		indexBuffer.position(0);

		// set sizes of the stereo textures
		setMinAndMaxSize(height);

		// prepare the polys for the stereoshouts
		float main = (float) maxSize / (minSize + maxSize);
		// main and off split the unit square in the ratio of the two texture sizes;
		// setMinAndMaxSize must have run just before, since both divide by their sum. For example,
		// maxSize 256 and minSize 512 give main 1/3 and off 2/3, which sum to 1.
		float off = (float) minSize / (minSize + maxSize);
		// Four quads tile the unit square: bottom spans x 0..main, y 0..off; main spans x 0..main,
		// y off..1; corner spans x main..1, y 0..off; side spans x main..1, y off..1. Their shapes
		// match the screen regions copied into the stereo textures.
		float[] verticesBottom = new float[] { 0.0f, 0.0f, 0.0f, main, 0.0f,
				0.0f, main, off, 0.0f, 0.0f, off, 0.0f };
		float[] verticesMain = new float[] { 0.0f, off, 0.0f, main, off, 0.0f,
				main, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f }; // midden
		float[] verticesCorner = new float[] { main, 0.0f, 0.0f, main + off,
				0.0f, 0.0f, main + off, off, 0.0f, main, off, 0.0f }; // rechts
																		// onder
		float[] verticesSide = new float[] { main, off, 0.0f, main + off, off,
				0.0f, main + off, main + off, 0.0f, main, main + off, 0.0f }; // rechts
																				// boven

		// create vertex buffers for the stereo polys
		byteBuf = ByteBuffer.allocateDirect(verticesBottom.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		stereoBufferBottom = byteBuf.asFloatBuffer();
		stereoBufferBottom.put(verticesBottom);
		stereoBufferBottom.position(0);

		byteBuf = ByteBuffer.allocateDirect(verticesMain.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		stereoBufferMain = byteBuf.asFloatBuffer();
		stereoBufferMain.put(verticesMain);
		stereoBufferMain.position(0);

		byteBuf = ByteBuffer.allocateDirect(verticesSide.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		stereoBufferSide = byteBuf.asFloatBuffer();
		stereoBufferSide.put(verticesSide);
		stereoBufferSide.position(0);

		byteBuf = ByteBuffer.allocateDirect(verticesCorner.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		stereoBufferCorner = byteBuf.asFloatBuffer();
		stereoBufferCorner.put(verticesCorner);
		stereoBufferCorner.position(0);

		// retrieval of settings
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(activity);

		// The colour choices are stored as strings, so a value that is not a number makes parseInt
		// throw NumberFormatException. Codes outside RED to MAGENTA leave the default masks in
		// place.
		int left = Integer.parseInt(sharedPref.getString("stereo_left",
				String.valueOf(RED)));

		int right = Integer.parseInt(sharedPref.getString("stereo_right",
				String.valueOf(CYAN)));

		// Eye separation from preferences, defaulting to 0.2.
		float depth = sharedPref.getFloat("stereo_depth", 0.2f);

		setGlasses(left, right);
		setStereoOffset(depth);
	}

	/*
	 * method that checks if the device supports OpenGL ES2. Returns true when
	 * at least one matching config is found.
	 */
	private boolean checkForGLES2() {
		// Queries EGL directly, apart from the renderer's own context, and terminates the display
		// again after the query.
		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		int[] version = new int[2];
		// eglInitialize must come before eglChooseConfig on this display.
		egl.eglInitialize(display, version);

		int EGL_OPENGL_ES2_BIT = 4;
		// 12352 is EGL_RENDERABLE_TYPE
		int[] configAttribs = { EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4,
				EGL10.EGL_BLUE_SIZE, 4, 12352,
				EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };

		// Up to 10 configs are requested, but only the count in num_config decides the result.
		EGLConfig[] configs = new EGLConfig[10];
		int[] num_config = new int[1];
		egl.eglChooseConfig(display, configAttribs, configs, 10, num_config);
		egl.eglTerminate(display);
		return num_config[0] > 0;
	}

	public void setActivity(ActivityGameGL act) {
		this.activity = act;
	}

	/**
	 * Takes effect on the next frame through lightingChanged; in stereo mode lighting stays off
	 * whatever is set here.
	 */
	public void enableLighting(boolean light) {
		lighting = light;
		lightingChanged = true;
	}

	public void enableSemiGridAntiAlias(boolean anti) {
		semiAntiAlias = anti;
	}

	/**
	 * Toggles rather than sets. lightingChanged makes the next frame switch lighting off for
	 * stereo, or back to the stored lighting choice.
	 */
	public void enableStereoScope() {
		stereoScope = !stereoScope;
		lightingChanged = true;
	}

	public boolean isStereoEnabled() {
		return stereoScope;
	}

	/**
	 * Toggles between drawing both colour-masked eyes straight to the screen (false) and composing
	 * them from textures (true, the default).
	 */
	public void setStereoType() {
		stereoType = !stereoType;
	}

	public void setRotateAngle(float f) {
		rotateAngle = f;
	}

	/*
	 * if the history of the Matrix Offsets has been filled (or no accelerometer
	 * is used) then the game can be played, so true is returned.
	 */
	public boolean isCalibrated() {
		return (filled >= historyLength) || !activity.accelerometer;
	}

	/*
	 * this method sets the calibration offsets for the current position. If the
	 * history has been filled completely then true is returned. If the values
	 * should still be calculated, false is returned.
	 */
	public boolean calibrationOffsets() {
		// Stores the current average as the zero point, so onDrawFrame's rotation starts from zero
		// degrees at the present tilt.
		if ((filled >= historyLength) || !activity.accelerometer) {
			xMatrixCali = xMatrixOffset;
			yMatrixCali = yMatrixOffset;
			return true;
		}
		return false;
	}

	/**
	 * During warm-up the first historyLength samples are summed and divided once, when the last
	 * one arrives. Until then the offsets hold a partial sum, which onDrawFrame covers with the
	 * loading screen while an accelerometer is used.
	 */
	public void setMatrixTranslation(float x, float y) {
		if (filled < historyLength) {
			xMatrixOffsetHistory[filled] = x;
			yMatrixOffsetHistory[filled] = y;
			xMatrixOffset += x;
			yMatrixOffset += y;
			filled++;
			if (filled == historyLength) {
				xMatrixOffset /= historyLength;
				yMatrixOffset /= historyLength;
			}
		} else {
			// After warm-up the oldest sample in the sum is swapped for the new one. Example: with
			// average 10 and oldest sample 10, a new 10.9 gives (60 - 10 + 10.9) / 6 = 10.15. That
			// change is below 0.2, so the old average is kept and the sample is dropped. A sample
			// must differ from the one it replaces by at least 1.2 to count.
			float oldXOffset = xMatrixOffset;
			float oldYOffset = yMatrixOffset;
			xMatrixOffset *= historyLength;
			xMatrixOffset += -xMatrixOffsetHistory[replacerX] + x;
			xMatrixOffset /= historyLength;
			if (Math.abs(xMatrixOffset - oldXOffset) < 0.2f)
				xMatrixOffset = oldXOffset;
			else {
				xMatrixOffsetHistory[replacerX++] = x;
				if (replacerX == historyLength) {
					replacerX = 0;
				}
			}

			// The y axis repeats the same steps with its own ring position, so x and y samples can
			// be kept or dropped separately.
			yMatrixOffset *= historyLength;
			yMatrixOffset += -yMatrixOffsetHistory[replacerY] + y;
			yMatrixOffset /= historyLength;
			if (Math.abs(yMatrixOffset - oldYOffset) < 0.2f) {
				yMatrixOffset = oldYOffset;
			} else {
				yMatrixOffsetHistory[replacerY++] = y;
				if (replacerY == historyLength) {
					replacerY = 0;
				}
			}
		}

	}

	/**
	 * Locking the old block makes this wait for a draw in drawScene that holds the same object.
	 */
	public void setCurrentBlock(BlockOutBlock bob) {
		// With no old block there is nothing to wait on, so the first block is assigned without a
		// lock.
		if (currentBlock != null)
			synchronized (currentBlock) {
				currentBlock = bob;
			}
		else
			currentBlock = bob;
	}

	public float getStereoOffset() {
		return offset;
	}

	public void setStereoOffset(float offset) {
		this.offset = offset;
	}

	/**
	 * Each switch sets all three channels of one eye. A code outside the five constants leaves
	 * that eye as it was, and both eyes may be given the same colour.
	 */
	public void setGlasses(int left, int right) {
		switch (left) {
		case RED:
			leftR = true;
			leftG = false;
			leftB = false;
			break;

		case CYAN:
			leftR = false;
			leftG = true;
			leftB = true;
			break;
		case GREEN:
			leftR = false;
			leftG = true;
			leftB = false;
			break;
		case BLUE:
			leftR = false;
			leftG = false;
			leftB = true;
			break;
		case MAGENTA:
			leftR = true;
			leftG = false;
			leftB = true;
			break;
		}

		switch (right) {
		case RED:
			rightR = true;
			rightG = false;
			rightB = false;
			break;

		case CYAN:
			rightR = false;
			rightG = true;
			rightB = true;
			break;
		case GREEN:
			rightR = false;
			rightG = true;
			rightB = false;
			break;
		case BLUE:
			rightR = false;
			rightG = false;
			rightB = true;
			break;
		case MAGENTA:
			rightR = true;
			rightG = false;
			rightB = true;
			break;
		}

	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// before starting anything we clear the screen.

		gl.glColorMask(true, true, true, true);
		// glClear honours the colour mask, so all channels are opened just before it to clear the
		// whole buffer.
		gl.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT);
		// The modelview starts from identity each frame. The projection is whichever one was left
		// by the previous frame or by onSurfaceChanged.
		gl.glLoadIdentity();

		// check if the lighting setting has been changed. If so, change the
		// setting.
		if (lightingChanged) {
			// The flag is consumed once per change. Stereo drawing always goes unlit.
			lightingChanged = false;
			if (!lighting || stereoScope) {
				gl.glDisable(GLES10.GL_LIGHTING);
			} else {
				gl.glEnable(GLES10.GL_LIGHTING);
			}
		}

		// set the translation from the origin.
		int largerSide = Math.max(xBlockCount, yBlockCount);
		gl.glScalef(1.2f, 1.2f, 1.0f);
		// The camera backs off in proportion to the larger board side. For a 10-wide board the
		// translation is -10 - 2.5 - 0.8 = -13.3, inside the 5 to 20 depth range of the 3D
		// projection.
		gl.glTranslatef(0.0f, 0.0f, -largerSide - largerSide / 4.0f - 0.8f);
		// Tilt is applied before the centring translation, so the board turns about its own
		// centre. yMatrixOffset tilts it about x and xMatrixOffset about y, both relative to the
		// calibration values.
		gl.glRotatef(yMatrixOffset - yMatrixCali, 1.0f, 0.0f, 0.0f);
		gl.glRotatef(xMatrixOffset - xMatrixCali, 0.0f, 1.0f, 0.0f);
		gl.glTranslatef(-xBlockCount / 2.0f, -yBlockCount / 2.0f, 0.0f);

		if (stereoScope) {
			if (!stereoType) {

				// do a color mask and draw the left eye
				gl.glDisable(GLES10.GL_DEPTH_TEST);
				// The depth buffer is not cleared between the two eyes, so depth testing is off
				// for both passes; otherwise the first eye's depths would reject much of the
				// second.
				gl.glColorMask(leftR, leftG, leftB, true);
				// The left eye is turned 1 degree about y. The right eye is then turned -2 degrees
				// more and pushed 0.1 back, for a net -1 degree.
				gl.glRotatef(1.0f, 0.0f, 1.0f, 0.0f);
				drawScene(gl);

				// translate and rotate slightly for the right eye, next do a
				// color mask and draw the right eye
				gl.glTranslatef(0.0f, 0.0f, -0.1f);
				gl.glColorMask(rightR, rightG, rightB, true);
				gl.glRotatef(-2.0f, 0.0f, 1.0f, 0.0f);

				drawScene(gl);

				gl.glEnable(GLES10.GL_DEPTH_TEST);

			} else {

				// REPLACE makes the stereo textures show their texels as they are, ignoring the
				// current colour.
				gl.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE,
						GLES11.GL_REPLACE);
				GL11ExtensionPack gl11e = null;
				// Both eyes are drawn into the bottom-left square of side maxSize + minSize, so
				// the pieces copied below fit it exactly, for example 768 pixels for sizes of 256
				// and 512.
				gl.glViewport(0, 0, maxSize + minSize, maxSize + minSize);
				if (fboSupported) {
					gl11e = (GL11ExtensionPack) gl;
					gl11e.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,
							framebufferIDs[1]);
				}
				
				// The left eye is moved right by offset and 0.7 further away. This translation
				// stays on the matrix for the right eye.
				gl.glTranslatef(offset, 0.0f, -0.7f);
				
				gl.glColorMask(leftR, leftG, leftB, true);

				drawScene(gl);

				// Without framebuffer objects, the left eye is read back from the screen into
				// textures 4 to 7. These are bottom (maxSize by minSize at the origin), main
				// (maxSize by maxSize above it), side (minSize by maxSize to its right) and corner
				// (minSize by minSize at the bottom right).
				if (!fboSupported) {
					gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureIDs[4]);
					gl.glCopyTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGB, 0, 0,
							maxSize, minSize, 0);
					gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureIDs[5]);
					gl.glCopyTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGB, 0,
							minSize, maxSize, maxSize, 0);
					gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureIDs[6]);
					gl.glCopyTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGB,
							maxSize, minSize, minSize, maxSize, 0);
					gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureIDs[7]);
					gl.glCopyTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGB,
							maxSize, 0, minSize, minSize, 0);
				}

				// Cleared so the right eye's pieces hold only its own image.
				gl.glColorMask(true, true, true, true);
				gl.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT);

				if (fboSupported)
					gl11e.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,
							framebufferIDs[0]);

				// Moving back by twice the offset puts the right eye at -offset from the unshifted
				// view.
				gl.glTranslatef(-offset * 2.0f, 0.0f, 0.0f);
				gl.glColorMask(rightR, rightG, rightB, true);

				drawScene(gl);

				// Binding 0 returns drawing to the window framebuffer before compositing.
				if (fboSupported) {
					gl11e.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
					gl11e.glBindRenderbufferOES(
							GL11ExtensionPack.GL_RENDERBUFFER_OES, 0);
				} else {
					// The same four regions as for the left eye, copied into textures 0 to 3.
					gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureIDs[0]);
					gl.glCopyTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGB, 0, 0,
							maxSize, minSize, 0);
					gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureIDs[1]);
					gl.glCopyTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGB, 0,
							minSize, maxSize, maxSize, 0);
					gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureIDs[2]);
					gl.glCopyTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGB,
							maxSize, minSize, minSize, maxSize, 0);
					gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureIDs[3]);
					gl.glCopyTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGB,
							maxSize, 0, minSize, minSize, 0);
				}

				// Composition uses the full square viewport and the overlay projection. The scene
				// drawn so far is cleared, so only the texture copies remain.
				gl.glViewport(0, 0, height, height);
				switchTo2D(gl);
				gl.glColorMask(true, true, true, true);
				gl.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT);
				// Centres the unit square at distance 1.1. The 45-degree view spans about 0.91
				// units there, so the quads fill the view with a thin margin cut off.
				gl.glTranslatef(-0.5f, -0.5f, -1.1f);

				// While an array buffer is bound, glVertexPointer would treat the client buffers
				// below as offsets into it, so the binding is cleared first.
				if (vboSupported)
					((GL11) gl).glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);

				gl.glTexCoordPointer(2, GLES11.GL_FLOAT, 0, textureBuffer);

				gl.glEnable(GLES10.GL_TEXTURE_2D);

				gl.glDisable(GLES10.GL_DEPTH_TEST);
				gl.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);

				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				// Additive blending sums the two images. Each eye was drawn under its own colour
				// mask onto a cleared buffer, for example red for the left and green plus blue for
				// the right, so together they form one anaglyph.
				gl.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE);
				// Shifts the left-eye quads by a small amount proportional to offset. The
				// translation before the right-eye quads moves twice as far back, leaving the
				// right eye at the mirrored position.
				gl.glTranslatef(-offset / xBlockCount * 0.9f, 0.0f, 0.0f);
				
				gl.glVertexPointer(3, GLES11.GL_FLOAT, 0, stereoBufferBottom);
				gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureIDs[4]);
				gl.glDrawElements(GLES10.GL_TRIANGLES, stereoIndicesLength, GLES10.GL_UNSIGNED_SHORT, indexBuffer);

				gl.glVertexPointer(3, GLES11.GL_FLOAT, 0, stereoBufferMain);
				gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureIDs[5]);
				gl.glDrawElements(GLES10.GL_TRIANGLES, stereoIndicesLength, GLES10.GL_UNSIGNED_SHORT, indexBuffer);

				gl.glVertexPointer(3, GLES11.GL_FLOAT, 0, stereoBufferSide);
				gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureIDs[6]);
				gl.glDrawElements(GLES10.GL_TRIANGLES, stereoIndicesLength, GLES10.GL_UNSIGNED_SHORT, indexBuffer);

				gl.glVertexPointer(3, GLES11.GL_FLOAT, 0, stereoBufferCorner);
				gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureIDs[7]);
				gl.glDrawElements(GLES10.GL_TRIANGLES, stereoIndicesLength, GLES10.GL_UNSIGNED_SHORT, indexBuffer);

				gl.glTranslatef(offset * 2.0f / xBlockCount * 0.9f, 0.0f, 0.0f);
				
				gl.glVertexPointer(3, GLES11.GL_FLOAT, 0, stereoBufferBottom);
				gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureIDs[0]);
				gl.glDrawElements(GLES10.GL_TRIANGLES, stereoIndicesLength, GLES10.GL_UNSIGNED_SHORT, indexBuffer);

				gl.glVertexPointer(3, GLES11.GL_FLOAT, 0, stereoBufferMain);
				gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureIDs[1]);
				gl.glDrawElements(GLES10.GL_TRIANGLES, stereoIndicesLength, GLES10.GL_UNSIGNED_SHORT, indexBuffer);

				gl.glVertexPointer(3, GLES11.GL_FLOAT, 0, stereoBufferSide);
				gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureIDs[2]);
				gl.glDrawElements(GLES10.GL_TRIANGLES, stereoIndicesLength, GLES10.GL_UNSIGNED_SHORT, indexBuffer);

				gl.glVertexPointer(3, GLES11.GL_FLOAT, 0, stereoBufferCorner);
				gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureIDs[3]);
				gl.glDrawElements(GLES10.GL_TRIANGLES, stereoIndicesLength, GLES10.GL_UNSIGNED_SHORT, indexBuffer);

				// Restores the blending set in onSurfaceCreated for the rest of the frame.
				gl.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
				gl.glEnable(GLES10.GL_DEPTH_TEST);
				gl.glDisable(GLES10.GL_TEXTURE_2D);
				gl.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
				switchTo3D(gl);

			}
		} else {
			drawScene(gl);
		}

		// Reopens all channels so the overlay is not tinted by the last eye's mask.
		gl.glColorMask(true, true, true, true);
		// draw the next block at the top of the screen
		switchTo2D(gl);
		// The overlay starts from identity; showNextBlock pushes and pops its own transforms.
		gl.glLoadIdentity();
		showNextBlock(gl);

		// draw the shouts and the level indicator in the orthogonal view
		// before switching back to 3D.
		gl.glLoadIdentity();

		// Draws at most one pending message this frame, chosen by showTexture's priority.
		showTexture(gl);
		if (!levelTextureEditted) {
			levelTextureEditted = true;
			// The level's digits are written into its texture once per change; for example, level
			// 123 gives 1, 2 and 3.
			textureFactory.editLevelTexture(gl, currentLevel / 100,
					(currentLevel / 10) % 10, (currentLevel) % 10);
		}
		gl.glLoadIdentity();
		
		gl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
		// The level label is always drawn, 0.35 right and 0.7 up, then pushed 2 units deep by
		// drawTexture.
		gl.glTranslatef(0.35f, 0.7f, 0.0f);
		textureFactory.bindTexture(gl, TextureFactory.SHOUT_LEVEL);
		drawTexture(gl, true);

		if (showChainBonus) {
			gl.glLoadIdentity();
			// The chain bonus sits 0.7 lower and only fades, without moving, at 1.5 times size.
			gl.glTranslatef(0.0f, -0.7f, 0.0f);
			if (!chainBonusTextureEditted) {
				chainBonusTextureEditted = true;
				// Example: chainBonus 12.5 gives 1, 2 and 5: the tens, the units and the first
				// decimal.
				textureFactory.editChainBonusTexture(gl,
						(int) chainBonus / 10,
						(int) chainBonus % 10,
						(int) ((chainBonus - (int) chainBonus) * 10));
			}
			textureFactory.bindTexture(gl, TextureFactory.SHOUT_chainBonus);
			gl.glScalef(1.5f, 1.5f, 1.0f);
			// When the fade ends, the timer and flags are cleared, so a later showMessage with a
			// bonus above 2 plays it again with freshly written digits.
			if (!drawAnimatedTexture(gl, CHAINBONUS_TIMER, true)) {
				startTime[CHAINBONUS_TIMER] = 0;
				showChainBonus = false;
				chainBonusTextureEditted = false;
			}
		}

		// The pause texture is drawn at depth 0.7, where the unit quad overfills the view; loading
		// and calibration are not checked in this branch.
		if (activity.pause) {
			gl.glLoadIdentity();
			gl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
			textureFactory.bindTexture(gl, TextureFactory.PAUSE);
			drawTexture(gl, false);
		} else {
			// The frame returns to the 3D projection only once all textures are loaded and, when
			// an accelerometer is used, the tilt history is full. That projection is the one the
			// next frame's scene is drawn with.
			if (doneLoadingTextures
					&& (!activity.accelerometer || filled >= historyLength
							|| (xMatrixOffset + yMatrixOffset == 0)) && isCalibrated()) {
				switchTo3D(gl);
			} else {
				// draw the loading screen.

				gl.glColorMask(true, true, true, true);
				// Otherwise the whole frame, scene and overlay, is cleared, and only the loading
				// texture is shown under the overlay projection still in effect.
				gl.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT);
				gl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
				gl.glLoadIdentity();
				// loadNextTexture is called twice per loading frame, and only the second call's
				// result ends the loading phase; after that, interrupt is called on activity.gt.
				textureFactory.loadNextTexture(gl);
				textureFactory.bindTexture(gl, TextureFactory.LOADING);
				drawTexture(gl, false);
				doneLoadingTextures = textureFactory.loadNextTexture(gl);
				if (doneLoadingTextures) {
					activity.gt.interrupt();
				}
			}
		}
	}

	

	/**
	 * Picks one message per frame in a fixed priority: game over, score update, tidy, 2 to 4
	 * lines, new level, then nuke. A lower message keeps its flag and an unstarted timer while a
	 * higher one plays. Each branch clears its own flag and timer when drawAnimatedTexture reports
	 * the end.
	 */
	private void showTexture(GL10 gl) {
		if (gameOver) {
			textureFactory.bindTexture(gl, TextureFactory.SHOUT_gameover);
			if (!drawAnimatedTexture(gl, GAMEOVER_TIMER, false)) {
				startTime[GAMEOVER_TIMER] = 0;
				gameOver = false;
			}
		} else if (scoreUpdate > -1) {
			textureFactory.bindTexture(gl, scoreUpdate);
			if (!drawAnimatedTexture(gl, SCOREUPDATE_TIMER, false)) {
				startTime[SCOREUPDATE_TIMER] = 0;
				scoreUpdate = -1;
			}
		} else if (tidy) {
			textureFactory.bindTexture(gl, TextureFactory.SHOUT_TIDY);
			if (!drawAnimatedTexture(gl, TIDY_TIMER, false)) {
				startTime[TIDY_TIMER] = 0;
				tidy = false;
			}
		} else if ((lineCleared > 1) && (lineCleared <= 4)) {
			// A count of 0, 1 or above 4 never reaches this switch and stays set until showMessage
			// replaces it.
			switch (lineCleared) {
			case 2:
				textureFactory.bindTexture(gl, TextureFactory.SHOUT_2lines);
				break;
			case 3:
				textureFactory.bindTexture(gl, TextureFactory.SHOUT_3lines);
				break;
			case 4:
				textureFactory.bindTexture(gl, TextureFactory.SHOUT_4lines);
				break;

			}
			if (!drawAnimatedTexture(gl, DUBBLELINE_TIMER, false)) {
				startTime[DUBBLELINE_TIMER] = 0;
				lineCleared = -1;
			}
		}else if(newLevel){
			textureFactory.bindTexture(gl, TextureFactory.SHOUT_LEVEL);
			if(!drawAnimatedTexture(gl, NEWLEVEL_TIMER, false)){
				startTime[NEWLEVEL_TIMER] = 0;
				newLevel = false;
			}
			
		} else if ((nuke == 0) || (nuke == 1)) {
			if (nuke == 0) {
				textureFactory.bindTexture(gl, TextureFactory.SHOUT_nukeunlocked);
			} else {
				textureFactory.bindTexture(gl, TextureFactory.SHOUT_nukemaxed);
			}

			if (!drawAnimatedTexture(gl, NUKE_TIMER, false)) {
				startTime[NUKE_TIMER] = 0;
				nuke = -1;
			}
		}
	}

	/**
	 * bob must not be null, since its blockType is read right after the swap. The bounding box of
	 * the block's cube coordinates, stored as x, y, z triples, sets the preview's scale and
	 * centring. The minima and maxima start at 0, so the box always includes the origin.
	 */
	public void setNextBlock(BlockOutBlock bob) {
		if (nextBlock != null)
			synchronized (nextBlock) {
				nextBlock = bob;
			}
		else
			nextBlock = bob;

		int[] coords = nextBlock.blockType;
		float xMax = 0, xMin = 0, yMax = 0, yMin = 0, zMax = 0, zMin = 0;
		// Each triple is one cube; the maxima take the coordinate + 1 so the box covers the cube's
		// far side.
		for (int i = 0; i < (coords.length / 3); i++) {
			xMax = Math.max(coords[i * 3] + 1, xMax);
			yMax = Math.max(coords[(i * 3) + 1] + 1, yMax);
			zMax = Math.max(coords[(i * 3) + 2] + 1, zMax);
			xMin = Math.min(coords[i * 3], xMin);
			yMin = Math.min(coords[i * 3 + 1], yMin);
			zMin = Math.min(coords[i * 3 + 2], zMin);
		}

		// Example: cubes at x 0, 1 and 2 with y and z 0 give extents 3, 1 and 1, so the scale is
		// min(1/3, 1, 1, 1/2) = 1/3.
		scaleFactor = 1.0f / (xMax - xMin);
		scaleFactor = Math.min(scaleFactor, 1.0f / (yMax - yMin));
		scaleFactor = Math.min(scaleFactor, 1.0f / (zMax - zMin));
		scaleFactor = Math.min(1.0f / 2, scaleFactor);

		// Half the box size in x and y is 1.5 and 0.5 for the example above. It is added to half
		// the board size in whole cubes (integer division) and scaled by 1.2. For example, a
		// 5-wide board gives offx = -(2 + 1.5) * 1.2 = -4.2.
		offx = (Math.abs(xMax) - Math.abs(xMin)) / 2.0f;
		offy = (Math.abs(yMax) - Math.abs(yMin)) / 2.0f;
		offz = (Math.abs(zMin) - Math.abs(zMax)) / 2.0f;

		offx = -(xBlockCount / 2 + offx) * 1.2f;
		offy = -(yBlockCount / 2 + offy) * 1.2f;

		// The placement depends on board size only; a 5-wide board gives positionX -2 and
		// positionZ -6.25.
		positionX = -(xBlockCount / 2.0f) + 0.5f;
		positionY = (yBlockCount / 2.0f) - 0.5f;
		positionZ = -xBlockCount - xBlockCount / 4.0f;
	}

	/*
	 * shows the next block at the top of the view, whilst translating,
	 * rotating and scaling it to fit a specific area
	 */
	private void showNextBlock(GL10 gl) {

		// Nothing is drawn until setNextBlock has supplied a block.
		if (nextBlock != null) {
			long time = System.currentTimeMillis();
			// rotation is an int, so the compound assignment truncates each frame's gain. At 16 ms
			// between frames, 16 / 12 = 1.33 adds 1 degree.
			rotation += (time - lastTime) / 12.0f;
			lastTime = System.currentTimeMillis();

			// Push and pop keep the overlay's modelview for the messages drawn next. Depth testing
			// is off so the preview draws over everything.
			gl.glPushMatrix();
			gl.glLoadIdentity();
			gl.glDisable(GLES10.GL_DEPTH_TEST);
			// Block indices refer to the grid's vertex array, so that array becomes the vertex
			// source, taken from the VBO when available.
			if (vboSupported) {
				GL11 gl1 = (GL11) gl;
				gl1.glBindBuffer(GLES11.GL_ARRAY_BUFFER, verticesBufferName);
				gl1.glVertexPointer(3, GLES11.GL_SHORT, 0, 0);
			} else
				gl.glVertexPointer(3, GLES11.GL_SHORT, 0, grid.getPoints());

			// Vertices see these transforms in reverse order: the 1.2 stretch, centring by offx
			// and offy, spin about z, the scale, then placement at positionX, positionY and
			// positionZ.
			gl.glTranslatef(positionX, positionY, positionZ);

			gl.glScalef(scaleFactor, scaleFactor, scaleFactor);
			gl.glRotatef(rotation, 0, 0, 1.0f);

			gl.glTranslatef(offx, offy, 0);

			gl.glScalef(1.2f, 1.2f, 1.0f);

			int[] lastEntry;

			// The lock stops setNextBlock's swap during index generation. draw returns the fill
			// and wire index counts used below.
			synchronized (nextBlock) {
				lastEntry = nextBlock.draw(indicesNextBlockFill, 0,
						indicesNextBlockWire, 0);
			}

			// Each copy goes to position 0 and is rewound, because glDrawElements reads from the
			// buffer's current position.
			indicesBufferNextBlockFill.position(0);
			indicesBufferNextBlockFill.put(indicesNextBlockFill, 0,
					lastEntry[0]);
			indicesBufferNextBlockFill.position(0);

			indicesBufferNextBlockWire.position(0);
			indicesBufferNextBlockWire.put(indicesNextBlockWire, 0,
					lastEntry[1]);
			indicesBufferNextBlockWire.position(0);

			// Translucent yellow fill, with the wires drawn in the same colour.
			gl.glColor4f(1.0f, 1.0f, 0.0f, 0.6f);
			gl.glDrawElements(GLES10.GL_TRIANGLES, lastEntry[0],
					GLES10.GL_UNSIGNED_SHORT, indicesBufferNextBlockFill);

			gl.glDrawElements(GLES10.GL_LINES, lastEntry[1],
					GLES10.GL_UNSIGNED_SHORT, indicesBufferNextBlockWire);
			gl.glEnable(GLES10.GL_DEPTH_TEST);
			gl.glPopMatrix();
		}
	}

	/**
	 * Returns true and draws while the animation for timeIndex is younger than animationDuration.
	 * Once it returns false, the caller must reset startTime to 0; otherwise later calls return
	 * false at once.
	 */
	public boolean drawAnimatedTexture(GL10 gl, int timeIndex, boolean onlyFade) {
		boolean continueDrawing = false;
		if (startTime[timeIndex] == 0) {
			startTime[timeIndex] = System.currentTimeMillis();
		}

		float elapsed = System.currentTimeMillis() - startTime[timeIndex];

		if (elapsed < animationDuration) {
			continueDrawing = true;
			// For the first 500 ms alpha rises from 0 to 1. After that it is 1 - elapsed/2000, for
			// example 0.5 at 1000 ms and near 0 at the end.
			if (elapsed < animationDuration / 4) {
				gl.glColor4f(0.0f, 0.0f, 0.0f, elapsed / (animationDuration / 4));
			} else {
				gl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f
						- elapsed
						/ animationDuration);
			}

			float scaleFactor;
			// Unless onlyFade is set, the quad moves toward the viewer by endScaleValue over the
			// animation. At 1000 ms it is 1 unit forward, at net depth -1 after drawTexture's -2.
			if (!onlyFade) {
				scaleFactor = endScaleValue * (elapsed / animationDuration);
				gl.glTranslatef(0.0f, 0.0f, scaleFactor);
			}
			drawTexture(gl, true);
		}

		return continueDrawing;
	}

	/**
	 * Draws the bound texture on the unit quad in the x-y plane, shifted by -0.5 to centre it and
	 * pushed back. It leaves depth testing on and texturing off.
	 */
	public void drawTexture(GL10 gl, boolean translate) {
		gl.glDisable(GLES10.GL_DEPTH_TEST);
		gl.glEnable(GLES10.GL_TEXTURE_2D);
		gl.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);

		if (vboSupported)
			((GL11) gl).glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);

		// Depth sets the size. From an identity modelview, the 45-degree overlay view shows a
		// height of about 1.66 at distance 2, so the quad covers some 60 percent; at 0.7 the
		// height is about 0.58, so the quad overfills the view, as the pause and loading screens
		// use.
		if (translate)
			gl.glTranslatef(-0.5f, -0.5f, -2.0f);
		else
			gl.glTranslatef(-0.5f, -0.5f, -0.7f);

		// Only x and y are supplied, so z is 0 for every vertex.
		gl.glVertexPointer(2, GLES11.GL_FLOAT, 0, shoutBuffer);
		gl.glTexCoordPointer(2, GLES11.GL_FLOAT, 0, textureBufferShout);
		gl.glDrawElements(GLES10.GL_TRIANGLES, stereoIndicesLength,
				GLES10.GL_UNSIGNED_SHORT, indexBuffer);

		gl.glEnable(GLES10.GL_DEPTH_TEST);
		gl.glDisable(GLES10.GL_TEXTURE_2D);
		gl.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
	}

	/**
	 * Each call overwrites all pending message flags, so an unfinished message stops if the next
	 * call does not repeat it. The chain bonus is switched on only for values above 2 and is never
	 * switched off here. A level of -1 or less leaves the level as it is.
	 */
	public void showMessage(int _scoreUpdate, int _lineCleared, int _nuke,
			boolean _gameOver, double _chainBonus, int level, boolean _tidy,
			boolean _newLevel) {
		this.scoreUpdate = _scoreUpdate;
		this.lineCleared = _lineCleared;
		this.nuke = _nuke;
		this.gameOver = _gameOver;
		this.tidy = _tidy;
		this.newLevel = _newLevel;

		chainBonus = _chainBonus;
		if (chainBonus > 2)
			showChainBonus = true;
		if (level > -1) {
			currentLevel = level;
			levelTextureEditted = false;
		}
	}

	/**
	 * Appends each cube's 36 fill indices after the data already in its layer's buffer, and its 24
	 * wire indices to the shared wire buffer, advancing zBoundaries without a rebuild. A cube's z
	 * must be a valid layer, and a layer holds at most xBlockCount * yBlockCount cubes before put
	 * throws BufferOverflowException.
	 */
	public void addCurrentCube(Cube[] cubes) {
		for (Cube c : cubes) {
			int z = c.getCoords()[2];
			short[] cubeFill = new short[36];
			short[] cubeWire = new short[24];
			c.draw(cubeFill, 0, cubeWire, 0);
			

			// Data and counts change together under the lock that drawStaticCubes also takes, so a
			// draw never sees a count ahead of its data.
			synchronized (indicesBufferFill) {
				indicesBufferFill[z].position(zBoundaries[z]);
				indicesBufferFill[z].put(cubeFill);
				zBoundaries[z] += 36;

				indicesBufferWire.position(zBoundaries[zBlockCount]);
				indicesBufferWire.put(cubeWire);
				zBoundaries[zBlockCount] += 24;
			}
		}

	}

	/**
	 * Draws each non-empty layer in one call, with a colour chosen by its distance from the last
	 * layer, then draws every wire in one black call. The array passed in is read instead of the
	 * field of the same name.
	 */
	private void drawStaticCubes(GL10 gl, int[] zBoundaries) {
		synchronized (indicesBufferFill) {
			int zBlockLineColorInverse;
			for (int z = 0; z < zBlockCount; z++) {
				if (zBoundaries[z] > 0) {
					zBlockLineColorInverse = zBlockCount - 1 - z;

					if (stereoScope) {

						// In stereo mode the two colorsStereo entries alternate by layer parity;
						// otherwise the ten colorsNotStereo entries repeat every ten layers.
						// Example with 12 layers: layer 0 has inverse 11, offset 4, and so takes
						// the second colour in either mode.
						int colorOffset = (zBlockLineColorInverse % 2) * 4;
						gl.glColor4f(colorsStereo[colorOffset],
								colorsStereo[colorOffset + 1],
								colorsStereo[colorOffset + 2],
								colorsStereo[colorOffset + 3]);
					} else {
						int colorOffset = (zBlockLineColorInverse % 10) * 4;
						gl.glColor4f(colorsNotStereo[colorOffset],
								colorsNotStereo[colorOffset + 1],
								colorsNotStereo[colorOffset + 2],
								colorsNotStereo[colorOffset + 3]);
					}

					// Rewound because glDrawElements starts at the buffer position, which
					// addCurrentCube leaves at the end of the data.
					indicesBufferFill[z].position(0);
					gl.glDrawElements(GLES10.GL_TRIANGLES, zBoundaries[z],
							GLES10.GL_UNSIGNED_SHORT, indicesBufferFill[z]);

				}
			}

			indicesBufferWire.position(0);
			gl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
			gl.glDrawElements(GLES10.GL_LINES, zBoundaries[zBlockCount],
					GLES10.GL_UNSIGNED_SHORT, indicesBufferWire);
		}
	}

	/**
	 * Rebuilds every layer from virtualBoard, skipping empty cells and cells whose
	 * getPartOfBlock() is true. Fill indices restart for each layer, while wire indices run on
	 * across layers, and zBoundaries is rewritten with the new counts.
	 */
	public void fillIndicesOfCubesFromScratch() {
		int iFill = 0, iWire = 0;
		synchronized (indicesBufferFill) {

			for (int z = 0; z < zBlockCount; z++) {

				for (int x = 0; x < xBlockCount; x++) {
					for (int y = 0; y < yBlockCount; y++) {
						int index = GameThread.getVirtualBoardCoords(x, y, z,
								xBlockCount, yBlockCount);

						if (virtualBoard[index] != null
								&& !virtualBoard[index].getPartOfBlock()) {
							virtualBoard[index].draw(indicesFill, iFill,
									indicesWire, iWire);
							iFill += 36;
							iWire += 24;
						}
					}
				}

				// The layer's count is saved before iFill is reset, so drawStaticCubes knows how
				// many indices to read.
				zBoundaries[z] = iFill;

				indicesBufferFill[z].position(0);
				indicesBufferFill[z].put(indicesFill, 0, iFill);
				iFill = 0;

			}

			indicesBufferWire.position(0);
			indicesBufferWire.put(indicesWire, 0, iWire);
			zBoundaries[zBlockCount] = iWire;

		}

	}

	/**
	 * Draws the grid, the settled cubes and the current block with one vertex source, the grid's
	 * points, to which every index buffer refers. It runs once per frame, or twice in either
	 * stereo mode.
	 */
	public void drawScene(GL10 gl) {
		if (vboSupported) {
			GL11 gl1 = (GL11) gl;
			gl1.glBindBuffer(GLES11.GL_ARRAY_BUFFER, verticesBufferName);
			gl1.glVertexPointer(3, GLES11.GL_SHORT, 0, 0);

			gl1.glBindBuffer(GLES11.GL_ARRAY_BUFFER, normalsBufferName);
			gl1.glNormalPointer(GLES11.GL_SHORT, 0, 0);

			// The element buffer stays bound only while the grid draws, because a bound element
			// buffer would turn the client index buffers below into offsets. The vertex and normal
			// pointers keep the buffers that were bound when they were set.
			gl1.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, indicesBufferName);
			gl1.glBindBuffer(GLES11.GL_ARRAY_BUFFER, colorsBufferName);
			grid.draw(gl1, semiAntiAlias);
			gl1.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, 0);
		} else {
			// Without VBOs, the normal pointer set in onSurfaceCreated stays in effect and only
			// the vertex pointer is reset.
			gl.glVertexPointer(3, GLES11.GL_SHORT, 0, grid.getPoints());
			grid.draw(gl, semiAntiAlias);
		}

		drawStaticCubes(gl, zBoundaries);
		if (currentBlock != null) {
			int[] lastEntry;
			// draw returns three counts (fill, wire and ghost fill), which limit the copies and
			// draws below.
			synchronized (currentBlock) {
				lastEntry = currentBlock.draw(indicesCurrentBlockFill, 0,
						indicesCurrentBlockWire, 0, indicesCurrentGhostFill, 0);
			}

			indicesBufferCurrentBlockFill.position(0);
			indicesBufferCurrentBlockFill.put(indicesCurrentBlockFill, 0,
					lastEntry[0]);
			indicesBufferCurrentBlockFill.position(0);

			indicesBufferCurrentBlockWire.position(0);
			indicesBufferCurrentBlockWire.put(indicesCurrentBlockWire, 0,
					lastEntry[1]);
			indicesBufferCurrentBlockWire.position(0);

			indicesBufferCurrentGhostFill.position(0);
			indicesBufferCurrentGhostFill.put(indicesCurrentGhostFill, 0,
					lastEntry[2]);
			indicesBufferCurrentGhostFill.position(0);
			// Drawing order is ghost, then wires, then the translucent fill; with blending on,
			// this order affects how they mix.
			gl.glColor4f(0.7f, 0.7f, 0.7f, 0.7f);
			gl.glDrawElements(GLES10.GL_TRIANGLES, lastEntry[2],
					GLES10.GL_UNSIGNED_SHORT, indicesBufferCurrentGhostFill);

			gl.glColor4f(1.0f, 1.0f, 1.0f, 0.6f);
			gl.glDrawElements(GLES10.GL_LINES, lastEntry[1],
					GLES10.GL_UNSIGNED_SHORT, indicesBufferCurrentBlockWire);

			gl.glColor4f(0.2f, 0.2f, 0.2f, 0.5f);
			gl.glDrawElements(GLES10.GL_TRIANGLES, lastEntry[0],
					GLES10.GL_UNSIGNED_SHORT, indicesBufferCurrentBlockFill);
		}
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * state_3d makes both switches do nothing when already in that mode. It starts false, so the
	 * first switchTo3D always applies. The near plane at 5 and far plane at 20 bound the board
	 * distance set in onDrawFrame.
	 */
	private void switchTo3D(GL10 gl) {
		if (!state_3d) {
			state_3d = true;

			gl.glEnable(GLES10.GL_DEPTH_TEST);
			gl.glViewport(0, 0, height, height);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			GLU.gluPerspective(gl, 45.0f, 1.0f, 5.0f, 20.0f);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
		}
	}

	/**
	 * The overlay uses the same 45-degree view, but its near plane of 0.69 lies just in front of
	 * the 0.7 depth used for full-screen textures.
	 */
	private void switchTo2D(GL10 gl) {
		if (state_3d) {
			state_3d = false;

			gl.glDisable(GLES10.GL_DEPTH_TEST);
			gl.glViewport(0, 0, height, height);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			GLU.gluPerspective(gl, 45.0f, 1.0f, 0.69f, 20.0f);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
		}
	}

	/**
	 * Runs after onSurfaceCreated and on each size change. It creates the eight stereo textures,
	 * with storage but no data, in the piece sizes from setMinAndMaxSize. It then replaces the
	 * TextureFactory and restarts loading, so the loading screen shows until its textures are
	 * back. Sizes come from the height given to the constructor, not from the arguments.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		switchTo3D(gl);
		// The textures of an earlier surface change are deleted first. After a new context GL
		// ignores the old names.
		if (textureIDs != null) {
			gl.glDeleteTextures(8, textureIDs, 0);
			gl.glDeleteTextures(textureFactory.textureNames.length, textureFactory.textureNames, 0);
		}
		textureIDs = new int[8];
		gl.glGenTextures(8, textureIDs, 0);
		for (int i = 0; i < 8; i++) {
			// With linear minification the textures need no mipmaps, and edge clamping keeps the
			// screen copies from wrapping.
			gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureIDs[i]);

			gl.glTexParameterx(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER,
					GLES10.GL_LINEAR);
			gl.glTexParameterx(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER,
					GLES10.GL_LINEAR);
			gl.glTexParameterx(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S,
					GLES10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterx(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T,
					GLES10.GL_CLAMP_TO_EDGE);
			gl.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);
			// Textures i and i+4 share a size: 0 and 4 bottom, 1 and 5 main, 2 and 6 side, 3 and 7
			// corner.
			switch (i) {
			case 0:
			case 4:
				gl.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGB, maxSize, minSize, 0,
						GLES10.GL_RGB, GLES10.GL_UNSIGNED_BYTE, null);
				break;
			case 1:
			case 5:
				gl.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGB, maxSize, maxSize, 0,
						GLES10.GL_RGB, GLES10.GL_UNSIGNED_BYTE, null);
				break;
			case 2:
			case 6:
				gl.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGB, minSize, maxSize, 0,
						GLES10.GL_RGB, GLES10.GL_UNSIGNED_BYTE, null);
				break;
			case 3:
			case 7:
				gl.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGB, minSize, minSize, 0,
						GLES10.GL_RGB, GLES10.GL_UNSIGNED_BYTE, null);
				break;
			}
		}

		textureFactory = new TextureFactory(activity.getResources(), 30);
		textureFactory.resetTextures();
		doneLoadingTextures = false;
		levelTextureEditted = false;
		ready = true;
	}

	/**
	 * Tries every sum 2^i + 2^x for i and x in 0..10, taking the first exact match for height, or
	 * else the sum closest below it. The first of equal candidates is kept, and since i is the
	 * outer loop, the smaller power goes to maxSize: height 800 gives 256 + 512 = 768, with
	 * maxSize 256 and minSize 512. Heights under 2 or of 3072 and more fall back to 1024 for both.
	 */
	public void setMinAndMaxSize(int height) {
		int res1 = 10, res2 = 10, res;
		int diff = (int) Math.pow(2, 10);
		for (int i = 0; i < 11; i++) {
			for (int x = 0; x < 11; x++) {
				res = (int) (Math.pow(2, i) + Math.pow(2, x));
				if (res == height) {
					minSize = (int) Math.pow(2, x);
					maxSize = (int) Math.pow(2, i);
					return;
				} else if ((height - res > 0) && (height - res < diff)) {
					res1 = i;
					res2 = x;
					diff = height - res;
				}
			}
		}

		minSize = (int) Math.pow(2, res2);
		maxSize = (int) Math.pow(2, res1);
	}

	/**
	 * Runs on each new GL context. It decides on vertex buffer objects from the extension string,
	 * uploads the grid's vertices, normals, colours and indices, and sets the fixed state the
	 * drawing code relies on: depth testing with LEQUAL, culling, polygon offset, alpha blending,
	 * and one light with colour-tracked material.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		opengles11Extpack = gl instanceof GL11ExtensionPack;
		String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
		if (extensions != null) {
			// A substring check, so any extension name containing vertex_buffer_object counts.
			if (extensions.contains("vertex_buffer_object")) {
				vboSupported = true;
			} else {
				vboSupported = false;
			}
			boolean force = false;
			if (extensions.contains("framebuffer_object") && opengles11Extpack && force) {
				fboSupported = false;
			} else {
				fboSupported = false;
			}

		}

		gl.glClearColor(0, 0, 0, 0);
		gl.glShadeModel(GLES10.GL_SMOOTH);
		gl.glClearDepthf(1.0f);

		gl.glEnable(GLES10.GL_DEPTH_TEST);
		gl.glDepthFunc(GLES10.GL_LEQUAL);
		gl.glHint(GLES10.GL_PERSPECTIVE_CORRECTION_HINT, GLES10.GL_NICEST);

		ShortBuffer vertices = grid.getPoints();
		ShortBuffer normals = grid.getNormals();

		if (vboSupported) {
			GL11 gl1 = (GL11) gl;
			FloatBuffer colors = grid.getColoring();
			ShortBuffer indices = grid.getIndices();

			// Byte sizes from element counts, at 2 bytes per short and 4 per float; for example,
			// 300 shorts make 600 bytes.
			int verticesSize = vertices.capacity() * 16 / 8;
			int colorsSize = colors.capacity() * 32 / 8;
			int normalsSize = normals.capacity() * 16 / 8;
			int indicesSize = indices.capacity() * 16 / 8;

			int[] vboName = new int[4];
			// Each buffer's storage is allocated empty with glBufferData, then filled with
			// glBufferSubData.
			gl1.glGenBuffers(4, vboName, 0);
			verticesBufferName = vboName[0];
			normalsBufferName = vboName[1];
			colorsBufferName = vboName[2];
			indicesBufferName = vboName[3];

			gl1.glBindBuffer(GLES11.GL_ARRAY_BUFFER, verticesBufferName);
			gl1.glBufferData(GLES11.GL_ARRAY_BUFFER, verticesSize, null, GLES11.GL_STATIC_DRAW);
			gl1.glBufferSubData(GLES11.GL_ARRAY_BUFFER, 0, verticesSize, vertices);

			gl1.glBindBuffer(GLES11.GL_ARRAY_BUFFER, normalsBufferName);
			gl1.glBufferData(GLES11.GL_ARRAY_BUFFER, normalsSize, null, GLES11.GL_STATIC_DRAW);
			gl1.glBufferSubData(GLES11.GL_ARRAY_BUFFER, 0, normalsSize, normals);

			gl1.glBindBuffer(GLES11.GL_ARRAY_BUFFER, colorsBufferName);
			gl1.glBufferData(GLES11.GL_ARRAY_BUFFER, colorsSize, null, GLES11.GL_STATIC_DRAW);
			gl1.glBufferSubData(GLES11.GL_ARRAY_BUFFER, 0, colorsSize, colors);

			gl1.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, indicesBufferName);
			gl1.glBufferData(GLES11.GL_ELEMENT_ARRAY_BUFFER, indicesSize, null,
					GLES11.GL_STATIC_DRAW);
			gl1.glBufferSubData(GLES11.GL_ELEMENT_ARRAY_BUFFER, 0, indicesSize, indices);
		} else {
			// Without VBOs the client buffers are set as pointers directly; drawScene resets the
			// vertex pointer on each draw.
			gl.glVertexPointer(3, GLES11.GL_SHORT, 0, vertices);
			gl.glNormalPointer(GLES11.GL_SHORT, 0, normals);
		}

		if (fboSupported) {
			GL11ExtensionPack gl1 = (GL11ExtensionPack) gl;
			framebufferIDs = new int[2];
			gl1.glGenFramebuffersOES(2, framebufferIDs, 0);

			renderbufferIDs = new int[2];
			gl1.glGenRenderbuffersOES(2, renderbufferIDs, 0);

			gl1.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,
					framebufferIDs[0]);
			gl1.glBindRenderbufferOES(GL11ExtensionPack.GL_RENDERBUFFER_OES,
					renderbufferIDs[0]);

			// 6402 is GL_DEPTH_COMPONENT
			gl1.glRenderbufferStorageOES(GL11ExtensionPack.GL_RENDERBUFFER_OES, 6402, maxSize, maxSize);
			gl1.glFramebufferRenderbufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,
					GL11ExtensionPack.GL_DEPTH_ATTACHMENT_OES, GL11ExtensionPack.GL_RENDERBUFFER_OES,
					renderbufferIDs[0]);
			gl1.glFramebufferRenderbufferOES(
					GL11ExtensionPack.GL_FRAMEBUFFER_OES,
					GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES,
					GLES10.GL_TEXTURE_2D, textureIDs[0]);

			gl1.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,
					framebufferIDs[1]);
			gl1.glBindRenderbufferOES(GL11ExtensionPack.GL_RENDERBUFFER_OES,
					renderbufferIDs[1]);

			gl1.glRenderbufferStorageOES(GL11ExtensionPack.GL_RENDERBUFFER_OES, 6402, maxSize, maxSize);
			gl1.glFramebufferRenderbufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,
					GL11ExtensionPack.GL_DEPTH_ATTACHMENT_OES, GL11ExtensionPack.GL_RENDERBUFFER_OES,
					renderbufferIDs[1]);
			gl1.glFramebufferRenderbufferOES(
					GL11ExtensionPack.GL_FRAMEBUFFER_OES,
					GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES,
					GLES10.GL_TEXTURE_2D, textureIDs[1]);
		}

		// Vertex and normal arrays stay enabled for the whole context, and every draw in this
		// class relies on them.
		gl.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GLES10.GL_NORMAL_ARRAY);

		// Normals are renormalised because onDrawFrame scales the modelview by 1.2, which would
		// otherwise change their length and so the lighting.
		gl.glEnable(GLES10.GL_NORMALIZE);

		// With counter-clockwise as the front face and front faces culled, only clockwise-wound
		// triangles are drawn.
		gl.glFrontFace(GLES10.GL_CCW);
		gl.glCullFace(GLES10.GL_FRONT);
		gl.glEnable(GLES10.GL_CULL_FACE);
		// Filled triangles are pushed slightly back in depth, so wire lines on the same edges pass
		// the LEQUAL test and show on top.
		gl.glEnable(GLES10.GL_POLYGON_OFFSET_FILL);
		gl.glPolygonOffset(1.0f, 3.0f);

		// Alpha blending lets the translucent ghost, block and preview colours and the message
		// fades mix with what lies behind.
		gl.glEnable(GLES10.GL_BLEND);
		gl.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);

		// Light 0 is white for diffuse and specular with no ambient of its own. The scene ambient
		// is 0.2 grey, and materials get half specular and no emission.
		float[] light_pos = { -1, -1, 0.0f };
		float[] light_specular = { 1, 1, 1, 1 };
		float[] light_diffuse = { 1, 1, 1, 1 };
		float[] light_ambient = { 0, 0, 0, 1 };
		float[] mat_emission = { 0, 0, 0, 1 };
		float[] mat_specular = { 0.5f, 0.5f, 0.5f, 1 };
		float[] light_model_ambient = { 0.2f, 0.2f, 0.2f, 1 };
		gl.glMaterialfv(GLES10.GL_FRONT_AND_BACK, GLES10.GL_EMISSION, mat_emission, 0);
		gl.glMaterialfv(GLES10.GL_FRONT_AND_BACK, GLES10.GL_SPECULAR, mat_specular, 0);

		gl.glLightfv(GLES10.GL_LIGHT0, GLES10.GL_POSITION, light_pos, 0);
		gl.glLightfv(GLES10.GL_LIGHT0, GLES10.GL_SPECULAR, light_specular, 0);
		gl.glLightfv(GLES10.GL_LIGHT0, GLES10.GL_DIFFUSE, light_diffuse, 0);
		gl.glLightfv(GLES10.GL_LIGHT0, GLES10.GL_AMBIENT, light_ambient, 0);
		gl.glLightModelfv(GL11.GL_LIGHT_MODEL_AMBIENT, light_model_ambient, 0);
		// Light 0 and the colour-tracked material count only while GL_LIGHTING is on. A new context
		// starts unlit, so the next frame applies the lighting setting again.
		gl.glEnable(GLES10.GL_LIGHT0);
		gl.glEnable(GLES10.GL_COLOR_MATERIAL);
		lightingChanged = true;
	}

	/**
	 * Length of every message animation in milliseconds; the first quarter fades in.
	 */
	public static final long animationDuration = 2000;
	/**
	 * Depth distance a moving message travels over one animation.
	 */
	private static final float endScaleValue = 2f;
	/**
	 * Two RGBA colours, alternated per layer in stereo mode.
	 */
	private float[] colorsStereo = { 1f, 1f, 1f, 1f, 0.5f, 0.5f,
			0.5f, 1f, };
	/**
	 * Ten RGBA layer colours of four floats each, indexed by the inverse layer number modulo 10.
	 */
	private float[] colorsNotStereo = {
	0.196078431f, 0.560784314f, 0.807843137f, 1.0f, 0.498039216f, 0.301960784f,
			0.823529412f, 1.0f, 0.819607843f, 0.317647059f, 0.447058824f, 1.0f,
			0.803921569f, 0.611764706f, 0.247058824f, 1.0f, 0.705882353f,
			0.8f, 0.192156863f, 1.0f, 0.203921569f, 0.772549020f, 0.576470588f,
			1.0f, 0.266666667f, 0.266666667f, 0.796078431f, 1.0f, 0.729411765f,
			0.274509804f, 0.745098039f, 1.0f, 0.749019608f, 0.258823529f,
			0.176470588f, 1.0f, 0.172549020f, 0.705882353f, 0.160784314f, 1.0f };

}
