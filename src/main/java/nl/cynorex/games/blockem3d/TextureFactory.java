/*
 * Builds and tracks the OpenGL ES 1.0 textures for the game's shouts and overlays. A caller resets
 * the loader, then calls loadNextTexture repeatedly until it returns true. Each call uploads one
 * drawable; after the last one, a single call generates two names and composes the chain-bonus and
 * level textures from raw image pieces. Images whose resource name starts with qtc_ are read as a
 * header plus raw pixels; others are decoded as bitmaps. Both kinds are centred in a power-of-two
 * texture, and each slot keeps a GL name and an aspect scale pair that bindTexture applies
 * together.
 */
package nl.cynorex.games.blockem3d;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class TextureFactory {
	
	// IDs of shouts in list of drawables
	public static int LOADING				= 0;
	/**
	 * Each value is a drawable's position in drawables, which is also its slot in textureNames,
	 * because entries load in that order from slot 0 after a reset.
	 */
	public static int PAUSE					= 1;
	public static int SHOUT_10k				= 2;
	public static int SHOUT_100k			= 3;
	public static int SHOUT_1m				= 4;
	public static int SHOUT_10m				= 5;
	public static int SHOUT_100m			= 6;
	public static int SHOUT_1000m			= 7;
	public static int SHOUT_2lines			= 8;
	public static int SHOUT_3lines			= 9;
	public static int SHOUT_4lines			= 10;
	public static int SHOUT_nukeunlocked	= 11;
	public static int SHOUT_nukemaxed		= 12;
	public static int SHOUT_gameover		= 13;
	public static int SHOUT_TIDY			= 14;
	
	// IDs of shouts in list of textures
	public static int SHOUT_chainBonus		= 15;
	/**
	 * SHOUT_chainBonus and SHOUT_LEVEL are the two composed entries made after the 15 drawables,
	 * so they sit at slots 15 and 16 while the list keeps 15 items and every upload finds room.
	 */
	public static int SHOUT_LEVEL			= 16;
	
	// Drawables loaded one by one into the texture list. Load screen is first.
	public static final int[] drawables = new int[] {
		R.drawable.qtc_loading_square, // Needs to be first!
		R.drawable.qtc_paused,
		R.drawable.qtc_shout_10k,
		R.drawable.qtc_shout_100k,
		R.drawable.qtc_shout_1m ,
		R.drawable.qtc_shout_10m ,
		R.drawable.qtc_shout_100m ,
		R.drawable.qtc_shout_1000m ,
		R.drawable.qtc_shout_2lines ,
		R.drawable.qtc_shout_3lines ,
		R.drawable.qtc_shout_4lines ,
		R.drawable.qtc_shout_nukeunlocked ,
		R.drawable.qtc_shout_nukechargefull ,
		R.drawable.qtc_shout_gameoverextra ,
		R.drawable.qtc_shout_tidy
	};
	
	// image flipping
	private static Matrix yFlipMatrix = new Matrix();
	
	
	static
	{
		// Scaling both axes by -1 mirrors an image horizontally and vertically, which is a half
		// turn.
		yFlipMatrix.postScale(-1, -1);
	}
	
	
	// pointer to Android Resources
	private Resources resources;
	/**
	 * GL texture names, one per slot; slot n's scale pair sits at textureAspectRatio[2n] and
	 * [2n+1].
	 */
	int[] textureNames;
	private float[] textureAspectRatio;
	/**
	 * Position in drawables of the next load step; drawables.length means the composed textures
	 * are due, and anything larger means loading is done.
	 */
	private int textureLoadingState = 0;
	/**
	 * Next free slot in textureNames, advanced by each upload.
	 */
	private int nextEntryIndex = 0;
	
	/**
	 * Digit images are read as raw payloads on first use and kept without release, so the edit
	 * methods can upload them again at any time.
	 */
	private QTCTexture[] pixelBufferDigitGreen = new QTCTexture[10];
	private QTCTexture[] pixelBufferDigitYellow = new QTCTexture[10];
	/**
	 * Each array holds x, y, width and height of one digit cell inside a composed texture, and is
	 * filled when that texture is built.
	 */
	private int[] digitCoords_chain1 = new int[4];
	private int[] digitCoords_chain2 = new int[4];
	private int[] digitCoords_chain3 = new int[4];
	private int[] digitCoords_level1 = new int[4];
	private int[] digitCoords_level2 = new int[4];
	private int[] digitCoords_level3 = new int[4];
	
	
	/**
	 * Size of a yellow digit, taken from digit zero; it stays 0 until the yellow buffers load, and
	 * the level layout depends on it.
	 */
	int widthDigit = 0;
	int heightDigit = 0;
	int widthDigitGreen = 0;
	int heightDigitGreen = 0;
	
	
	
	/**
	 * Holds one raw image read by fetchTextureQTC: the payload, its real and power-of-two sizes,
	 * and the GL format triple that the header's format code maps to.
	 */
	class QTCTexture
	{
		public ByteBuffer data;
		public int width;
		public int height;
		public int texWidth;
		public int texHeight;
		public int payloadSize;
		public boolean isCompressed;
		public int bitsPerPixel;
		
		public int qtcFormat;
		public int glFormat;
		public int glInternalFormat;
		public int glType;
		
		
		/**
		 * Drops the reference to the payload so it can be collected; the object can no longer
		 * supply data for an upload.
		 */
		public void release()
		{
			data = null;
		}
	}
	
	
	
	
	// Constructor.
	public TextureFactory(Resources _resources, int _maxTextures) {
		// _maxTextures sizes both arrays, and textureAspectRatio gets two floats per slot.
		resources = _resources;
		textureNames = new int[_maxTextures];
		textureAspectRatio = new float[_maxTextures * 2];
	}
	
	// Restarts texture loading from the first drawable.
	public void resetTextures() {
		// Only the counters go back to zero; the next pass generates fresh names into the same
		// slots.
		textureLoadingState = 0;
		nextEntryIndex = 0;
	}
	
	/**
	 * Does one step per call and returns true only once every step is done: with 15 drawables,
	 * calls 1 to 15 upload one each, call 16 builds both composed textures, and call 17 onward
	 * return true.
	 */
	public boolean loadNextTexture(GL10 gl) {
		boolean isReady = false;
		if (textureLoadingState > drawables.length)
			isReady = true;
		else if (textureLoadingState == drawables.length) {
			// Two names are made at once: the chain-bonus texture takes slot nextEntryIndex and
			// the level texture the slot after it.
			gl.glGenTextures(2, textureNames, nextEntryIndex);
			createChainBonusTexture(gl, textureNames[nextEntryIndex], nextEntryIndex * 2);
			// The state moves past drawables.length here, so the next call reports ready.
			++textureLoadingState;
			++nextEntryIndex;
			
			// Now create a level counter.
			createLevelTexture(gl, textureNames[nextEntryIndex], nextEntryIndex * 2);
		} else {
			// Post-increment: the drawable at the current state is uploaded and the state moves on
			// to the next one.
			addTextures(drawables[textureLoadingState++], gl);
		}
		return isReady;
	}
	
	public void bindTexture(GL10 gl, int nr) {
		// glScalef multiplies into the current GL matrix, so the scales compound unless callers
		// push or reset the matrix around each bind.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureNames[nr]);
		gl.glScalef(textureAspectRatio[nr * 2], textureAspectRatio[nr * 2 + 1], 1);
	}
	
	/**
	 * Uploads each resource in list order into consecutive slots.
	 */
	public void addTextures(int[] resList, GL10 gl) {
		// Generate textures
		for (int i = 0; i < resList.length; i++) {
			addTextures(resList[i], gl);
		}
	}
	
	public void addTextures(int resourceID, GL10 gl) {
		// When there is no room past the current slot, the resource is skipped and nextEntryIndex
		// stays put; with 17 slots, slot 15 is the last one this method fills.
		if (nextEntryIndex + 1 < textureNames.length) {
			gl.glGenTextures(1, textureNames, nextEntryIndex);
			
			// aspectIndex is slot * 2 because each slot owns two floats.
			createTexture(gl, resourceID, textureNames[nextEntryIndex], nextEntryIndex * 2);
			
			++nextEntryIndex;
		}
	}
	
	
	
	
	
	
	/**
	 * Reads eight little-endian 32-bit words from the start of the stream; for example, the bytes
	 * 10 00 00 00 give 16. A word whose read throws stays 0.
	 */
	private int[] getHeadersQTC(InputStream istr)
	{
		int[] ret = new int[8];
		byte[] dword = new byte[4];
		
		for (int i = 0; i < 8; ++i)
		{
			try
			{
				istr.read(dword, 0, 4);
				
				ret[i]  =  (dword[0] & 0xff);
				ret[i] |= ((dword[1] & 0xff) << 8);
				ret[i] |= ((dword[2] & 0xff) << 16);
				ret[i] |= ((dword[3] & 0xff) << 24);
			}
			catch (IOException e)
			{
			}
		}
		
		return ret;
	}
	
	
	/**
	 * Word 2 is the width, 3 the height, 4 the format code and 6 the payload byte count. The
	 * payload follows the 32 header bytes and is copied into a direct buffer, which the GL upload
	 * calls require.
	 */
	private QTCTexture fetchTextureQTC(int resourceID)
	{
		InputStream istr = resources.openRawResource(resourceID);
		int[] header = getHeadersQTC(istr);
		int width = header[2];
		int height = header[3];
		// The texture size is rounded up to powers of two, while width and height keep the real
		// image size.
		int texWidth = nextPow2(width);
		int texHeight = nextPow2(height);

		QTCTexture output = new QTCTexture();
		output.width = width;
		output.height = height;
		output.texWidth = texWidth;
		output.texHeight = texHeight;
		output.payloadSize = header[6];
		output.qtcFormat = header[4];
		
		ByteBuffer bb = ByteBuffer.allocateDirect(header[6]);
		byte[] data = new byte[header[6]];
		
		try
		{
			istr.read(data, 0, header[6]);
			istr.close();
		}
		catch (IOException e)
		{
		}
		
		bb.put(data);
		// Rewinds the buffer so the GL upload reads from the first byte.
		bb.position(0);
		
		output.data = bb;
		output.isCompressed = false;

		output.glFormat = 0;
		output.glInternalFormat = 0;
		output.glType = 0;
		output.bitsPerPixel = 0;
		// Codes 0x03 and 0x05 map to 16-bit GL formats; any other code leaves format, type and
		// bitsPerPixel at 0.
		if (output.qtcFormat == 0x03) //RGB_565
		{
			output.glFormat = GL10.GL_RGB;
			output.glInternalFormat = GL10.GL_RGB;
			output.glType = GL10.GL_UNSIGNED_SHORT_5_6_5;
			output.bitsPerPixel = 16;
		}
		else if (output.qtcFormat == 0x05) //RGBA_4444
		{
			output.glFormat = GL10.GL_RGBA;
			output.glInternalFormat = GL10.GL_RGBA;
			output.glType = GL10.GL_UNSIGNED_SHORT_4_4_4_4;
			output.bitsPerPixel = 16;
		}
		
		return output;
	}
	
	
	private void createTextureQTC(GL10 gl, int resourceID, int newTextureName, int aspectIndex)
	{
		QTCTexture texture = fetchTextureQTC(resourceID);
		
		// The longer side gets 1 and the shorter side its ratio: a 200x50 image gives the pair (1,
		// 0.25).
		if (texture.width > texture.height) {
			textureAspectRatio[aspectIndex] = 1;
			textureAspectRatio[aspectIndex + 1] = 1.f / ((float) texture.width / texture.height);
		} else {
			textureAspectRatio[aspectIndex] = 1.f / ((float) texture.height / texture.width);
			textureAspectRatio[aspectIndex + 1] = 1;
		}
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, newTextureName);
		
		// Allocates the full power-of-two texture without data, then writes the image centred: a
		// 200x50 image in a 256x64 texture starts at (28, 7).
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, texture.glInternalFormat, texture.texWidth, texture.texHeight, 0, texture.glFormat, texture.glType, null);
		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, (texture.texWidth - texture.width) / 2, (texture.texHeight - texture.height) / 2, texture.width, texture.height, texture.glFormat, texture.glType, texture.data);
		
		// Nearest filtering and edge clamping; GL_ADD makes the texture colour add to the incoming
		// fragment colour.
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_ADD);
		
		// GL holds its own copy now, so the payload is dropped.
		texture.release();
	}
	
	
	private void createTexture(GL10 gl, int resourceID, int newTextureName, int aspectIndex)
	{
		// choose path depending on file name
		String fname = resources.getResourceEntryName(resourceID);
		// A name beginning with qtc_ selects the raw path; any other resource is decoded as a
		// bitmap and uploaded as 8-bit RGBA.
		if (fname.indexOf("qtc_") == 0)
		{
			createTextureQTC(gl, resourceID, newTextureName, aspectIndex);
			return;
		}
		
		
		Bitmap bitmap = getTextureFromBitmapResource(resourceID);
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int texWidth = nextPow2(width);
		int texHeight = nextPow2(height);
		
		if (width > height) {
			textureAspectRatio[aspectIndex] = 1;
			textureAspectRatio[aspectIndex + 1] = 1.f / ((float) width / height);
		} else {
			textureAspectRatio[aspectIndex] = 1.f / ((float) height / width);
			textureAspectRatio[aspectIndex + 1] = 1;
		}
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, newTextureName);
		
		// getPixels fills ARGB ints row by row, with a stride equal to the width.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// Each ARGB int is turned to RGBA and written big-endian, so the bytes are red, green,
		// blue and alpha as GL_RGBA reads them on any device. 4 bytes per pixel; the * 8 / 8
		// cancels out.
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = Integer.rotateLeft(pixels[i], 8);
		ByteBuffer bb = ByteBuffer.allocateDirect(pixels.length * 4 * 8 / 8);
		bb.order(ByteOrder.BIG_ENDIAN);
		IntBuffer pix = bb.asIntBuffer();
		pix.put(pixels);
		pix.position(0);
		
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, texWidth, texHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
		// Centred like the raw path: a 100x60 bitmap in a 128x64 texture starts at (14, 2).
		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, (texWidth - width) / 2, (texHeight - height) / 2, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pix);
		
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_ADD);
		
		// The mirrored copy is no longer needed once it is uploaded.
		bitmap.recycle();
	}

	
	
	private void createGreenNumberBuffers(GL10 gl) {
		// Check if already exists.
		if (pixelBufferDigitGreen[0] == null) {
			
			// Runs only while slot 0 is empty, so all ten digits load together once.
			pixelBufferDigitGreen[0] = fetchTextureQTC(R.drawable.qtc_number_green_zero_bgr);
			pixelBufferDigitGreen[1] = fetchTextureQTC(R.drawable.qtc_number_green_one_bgr);
			pixelBufferDigitGreen[2] = fetchTextureQTC(R.drawable.qtc_number_green_two_bgr);
			pixelBufferDigitGreen[3] = fetchTextureQTC(R.drawable.qtc_number_green_three_bgr);
			pixelBufferDigitGreen[4] = fetchTextureQTC(R.drawable.qtc_number_green_four_bgr);
			pixelBufferDigitGreen[5] = fetchTextureQTC(R.drawable.qtc_number_green_five_bgr);
			pixelBufferDigitGreen[6] = fetchTextureQTC(R.drawable.qtc_number_green_six_bgr);
			pixelBufferDigitGreen[7] = fetchTextureQTC(R.drawable.qtc_number_green_seven_bgr);
			pixelBufferDigitGreen[8] = fetchTextureQTC(R.drawable.qtc_number_green_eight_bgr);
			pixelBufferDigitGreen[9] = fetchTextureQTC(R.drawable.qtc_number_green_nine_bgr);
			
			// All digits are taken to share digit zero's size.
			widthDigitGreen = pixelBufferDigitGreen[0].width;
			heightDigitGreen = pixelBufferDigitGreen[0].height;
		}
	}
	
	
	private void createYellowNumberBuffers(GL10 gl) {
		// Check if already exists.
		if (pixelBufferDigitYellow[0] == null) {
			
			pixelBufferDigitYellow[0] = fetchTextureQTC(R.drawable.qtc_number_yellow_zero);
			pixelBufferDigitYellow[1] = fetchTextureQTC(R.drawable.qtc_number_yellow_one);
			pixelBufferDigitYellow[2] = fetchTextureQTC(R.drawable.qtc_number_yellow_two);
			pixelBufferDigitYellow[3] = fetchTextureQTC(R.drawable.qtc_number_yellow_three);
			pixelBufferDigitYellow[4] = fetchTextureQTC(R.drawable.qtc_number_yellow_four);
			pixelBufferDigitYellow[5] = fetchTextureQTC(R.drawable.qtc_number_yellow_five);
			pixelBufferDigitYellow[6] = fetchTextureQTC(R.drawable.qtc_number_yellow_six);
			pixelBufferDigitYellow[7] = fetchTextureQTC(R.drawable.qtc_number_yellow_seven);
			pixelBufferDigitYellow[8] = fetchTextureQTC(R.drawable.qtc_number_yellow_eight);
			pixelBufferDigitYellow[9] = fetchTextureQTC(R.drawable.qtc_number_yellow_nine);
			
			// Digit zero's size stands for all ten yellow digits.
			widthDigit = pixelBufferDigitYellow[0].width;
			heightDigit = pixelBufferDigitYellow[0].height;
		}
	}

	
	
	/**
	 * Composes two rows: the text image on top and, below it, five cells, each one dot wide. From
	 * left to right the cells are chain3, dot, chain2, chain1 and x; only the three digit cells
	 * are rewritten later.
	 */
	private void createChainBonusTexture(GL10 gl, int newTextureName, int aspectIndex) {
		
		QTCTexture chainBonus = fetchTextureQTC(R.drawable.qtc_shout_chainbonus);
		
		QTCTexture[] digits = new QTCTexture[2];
		digits[0] = fetchTextureQTC(R.drawable.qtc_text_dot_nodpi);
		digits[1] = fetchTextureQTC(R.drawable.qtc_text_x_nodpi);
		
		int widthDot = digits[0].width;
		// The dot's width and the x image's height set the cell size for the whole lower row.
		int heightDot = digits[1].height;
		
		// Calculate total width and height of texture
		int widthTotal = Math.max(chainBonus.width, (widthDot * 5));
		// Example: 180x40 text with 20x30 cells gives 180 by 70, which rounds to 256 by 128.
		int heightTotal = chainBonus.height + heightDot;
		
		int texWidth = nextPow2(widthTotal);
		int texHeight = nextPow2(heightTotal);
		
		if (widthTotal > heightTotal) {
			textureAspectRatio[aspectIndex] = 1;
			textureAspectRatio[aspectIndex + 1] = 1.f / ((float) widthTotal / heightTotal);
		} else {
			textureAspectRatio[aspectIndex] = 1.f / ((float) heightTotal / widthTotal);
			textureAspectRatio[aspectIndex + 1] = 1;
		}
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, newTextureName);
		
		// Create a blank TRANSPARENT background texture. (A blank texture by default is black.)
		ByteBuffer bb = ByteBuffer.allocateDirect(texWidth * texHeight * 4 * 32 / 8);
		// allocateDirect fills the buffer with zero bytes, and it reserves 16 bytes per texel,
		// which covers the 2 bytes a 16-bit format uses.
		IntBuffer emptyBuf = bb.asIntBuffer();
		
		// The composed texture takes its format from the text image, and the dot, x and digit
		// images are uploaded with that same format.
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, chainBonus.glInternalFormat, texWidth, texHeight, 0, chainBonus.glFormat, chainBonus.glType, emptyBuf);
		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, texWidth, texHeight, chainBonus.glFormat, chainBonus.glType, emptyBuf);
		// Add "CHAIN BONUS" text.
		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, (texWidth - widthTotal) / 2, (texHeight - heightTotal) / 2 + heightDot, chainBonus.width, chainBonus.height, chainBonus.glFormat, chainBonus.glType, chainBonus.data);
		// Add the "X" and dots.
		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, (int)(texWidth / 2 - widthDot * 1.5), (texHeight - heightTotal) / 2, widthDot, heightDot, chainBonus.glFormat, chainBonus.glType, digits[0].data);
		// Measured from texWidth/2, the cells span -2.5 to +2.5 dot widths: the dot starts at -1.5
		// and the x at +1.5.
		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, (int)(texWidth / 2 + widthDot * 1.5), (texHeight - heightTotal) / 2, widthDot, heightDot, chainBonus.glFormat, chainBonus.glType, digits[1].data);
		
		// These pieces are already in the texture; the digits are kept separately in their own
		// cache.
		chainBonus.release();
		digits[0].release();
		digits[1].release();
		
		// Store coordinates of the numbers for later editing.
		digitCoords_chain3 = new int[] { (int)(texWidth / 2 - widthDot * 2.5), (texHeight - heightTotal) / 2, widthDot, heightDot };
		// With texWidth 256 and 20-wide cells, chain3, chain2 and chain1 start at x 78, 118 and
		// 138, and the dot and x start at 98 and 158.
		digitCoords_chain2 = new int[] { (int)(texWidth / 2 - widthDot * 0.5), (texHeight - heightTotal) / 2, widthDot, heightDot };
		digitCoords_chain1 = new int[] { (int)(texWidth / 2 + widthDot * 0.5), (texHeight - heightTotal) / 2, widthDot, heightDot };
		
		// Add placeholder digits at the stored coordinates.
		editChainBonusTexture(gl, 1, 2, 3);
		
		// These parameters apply to the texture bound last, which editChainBonusTexture set to the
		// SHOUT_chainBonus slot.
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_ADD);
	}
	
	
	/**
	 * Writes three green digit images over the stored cells; any argument above 9 leaves the
	 * texture as it is. The cells hold real coordinates only after createChainBonusTexture has
	 * run.
	 */
	public void editChainBonusTexture(GL10 gl, int _digit1, int _digit2, int _digit3) {
		
		// Binds the SHOUT_chainBonus slot and leaves it bound, even when the digits are rejected.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureNames[SHOUT_chainBonus]);
		
		// Only update when every value is a single digit.
		if (_digit1 <= 9 && _digit2 <= 9 && _digit3 <= 9) {
			// Loads the green digits on first use.
			createGreenNumberBuffers(gl);
			gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, digitCoords_chain1[0], digitCoords_chain1[1], digitCoords_chain1[2], digitCoords_chain1[3], pixelBufferDigitGreen[_digit1].glFormat, pixelBufferDigitGreen[_digit1].glType, pixelBufferDigitGreen[_digit1].data);
			gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, digitCoords_chain2[0], digitCoords_chain2[1], digitCoords_chain2[2], digitCoords_chain2[3], pixelBufferDigitGreen[_digit2].glFormat, pixelBufferDigitGreen[_digit2].glType, pixelBufferDigitGreen[_digit2].data);
			gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, digitCoords_chain3[0], digitCoords_chain3[1], digitCoords_chain3[2], digitCoords_chain3[3], pixelBufferDigitGreen[_digit3].glFormat, pixelBufferDigitGreen[_digit3].glType, pixelBufferDigitGreen[_digit3].data);
		}
	}
	
	
	
	/**
	 * Composes one row: three digit cells followed by the text, all at the same y. With 50-wide
	 * text and 10-wide digits the row is 80 wide and rounds to 128; digits start at x 24, 34 and
	 * 44, and the text at 54.
	 */
	private void createLevelTexture(GL10 gl, int newTextureName, int aspectIndex) {
		
		QTCTexture lv = fetchTextureQTC(R.drawable.qtc_shout_leveldotdot);
		
		// The digit size is needed for the layout below.
		createYellowNumberBuffers(gl);
		
		// Calculate total width and height of texture
		int widthText = lv.width;
		int heightText = lv.height;
		// Relies on widthDigit, which createYellowNumberBuffers has just set.
		int widthTotal = widthText + (widthDigit * 3);
		int heightTotal = lv.height;
		
		int texWidth = nextPow2(widthTotal);
		int texHeight = nextPow2(heightTotal);
		
		if (widthTotal > heightTotal) {
			textureAspectRatio[aspectIndex] = 1;
			textureAspectRatio[aspectIndex + 1] = 1.f / ((float) widthTotal / heightTotal);
		} else {
			textureAspectRatio[aspectIndex] = 1.f / ((float) heightTotal / widthTotal);
			textureAspectRatio[aspectIndex + 1] = 1;
		}
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, newTextureName);
		
		// Create a blank TRANSPARENT background texture. (A blank texture by default is black.)
		ByteBuffer bb = ByteBuffer.allocateDirect(texWidth * texHeight * lv.bitsPerPixel / 8 * 32 / 8);
		// Buffer size example: 128x32 at 16 bits per pixel gives 128 * 32 * 2 * 4 = 32768 zero
		// bytes.
		IntBuffer pix = bb.asIntBuffer();
		
		// Storage is allocated without data, then the zero buffer is written over the whole area.
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, lv.glInternalFormat, texWidth, texHeight, 0, lv.glFormat, lv.glType, null);
		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, texWidth, texHeight, lv.glFormat, lv.glType, pix);
		
		// Add "LEVEL.." text.
		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, (texWidth - widthTotal) / 2 + widthDigit * 3, (texHeight - heightTotal) / 2, lv.width, lv.height, lv.glFormat, lv.glType, lv.data);
		
		// The text is in the texture, so its payload is dropped; the digits stay cached.
		lv.release();
		
		// Store coordinates of the numbers for later editing.
		digitCoords_level3 = new int[] { (texWidth - widthTotal) / 2, (texHeight - heightTotal) / 2, widthDigit, heightDigit };
		// level3 takes the leftmost cell and level1 the cell touching the text.
		digitCoords_level2 = new int[] { (texWidth - widthTotal) / 2 + widthDigit, (texHeight - heightTotal) / 2, widthDigit, heightDigit };
		digitCoords_level1 = new int[] { (texWidth - widthTotal) / 2 + widthDigit * 2, (texHeight - heightTotal) / 2, widthDigit, heightDigit };
		
		// Add placeholder digits next to the "LEVEL.." text.
		editLevelTexture(gl, 0, 0, 0);
		
		// These parameters apply to the SHOUT_LEVEL slot, which editLevelTexture left bound.
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_ADD);
	}
	
	
	/**
	 * Same rule as the chain-bonus editor, but with yellow digits and the SHOUT_LEVEL slot: the
	 * first argument goes into the cell next to the text, the third into the leftmost cell.
	 */
	public void editLevelTexture(GL10 gl, int _digit1, int _digit2, int _digit3) {
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureNames[SHOUT_LEVEL]);
		
		// Only update when every value is a single digit.
		if (_digit1 <= 9 && _digit2 <= 9 && _digit3 <= 9) {
			// Already loaded when called from createLevelTexture; otherwise this loads them on
			// first use.
			createYellowNumberBuffers(gl);
			gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, digitCoords_level1[0], digitCoords_level1[1], digitCoords_level1[2], digitCoords_level1[3], pixelBufferDigitYellow[_digit1].glFormat, pixelBufferDigitYellow[_digit1].glType, pixelBufferDigitYellow[_digit1].data);
			gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, digitCoords_level2[0], digitCoords_level2[1], digitCoords_level2[2], digitCoords_level2[3], pixelBufferDigitYellow[_digit2].glFormat, pixelBufferDigitYellow[_digit2].glType, pixelBufferDigitYellow[_digit2].data);
			gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, digitCoords_level3[0], digitCoords_level3[1], digitCoords_level3[2], digitCoords_level3[3], pixelBufferDigitYellow[_digit3].glFormat, pixelBufferDigitYellow[_digit3].glType, pixelBufferDigitYellow[_digit3].data);
		}
	}
	
	
	
	
	

	/**
	 * Convert the image into a flipped bitmap.
	 * Uses the resources to convert the defined image.
	 */
	private Bitmap getTextureFromBitmapResource(int resourceID) {
		// The finally block recycles the decoded source on every exit, including after a
		// successful return; the caller owns the returned copy and recycles it.
		Bitmap bitmap = null;
		Bitmap flippedBitmap = null;
		try {
			bitmap = BitmapFactory.decodeResource(resources, resourceID);
			flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), yFlipMatrix, false);
		
			return flippedBitmap;
		} finally {
			if (bitmap != null)
				bitmap.recycle();
		}
	}
	
	/**
	 * Returns the smallest power of two that is at least the input.
	 * 
	 * @param num	The number to calculate the next power for.
	 * @return 		The next power of the input.
	 */
	private static int nextPow2(int num) {
		// Subtracting 1 first keeps exact powers unchanged: 64 becomes 63, the shifts leave 63,
		// and adding 1 gives 64.
		int i = num - 1;
		
		// Each OR copies the highest set bit into lower positions; after shifts of 1, 2, 4, 8 and
		// 16, every bit below it is set. For example, 99 (1100011) becomes 127, and 127 + 1 = 128.
		i = i | i >> 1;
		
		i = i | i >> 2;
		i = i | i >> 4;
		i = i | i >> 8;
		i = i | i >> 16;
		// Edge cases: 1 gives 1, and 0 becomes -1, stays -1 and returns to 0.
		i = i + 1;
		return i;
	}
	
}
