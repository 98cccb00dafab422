/*
 * Builds an integer-coordinate wire-frame box with per-point colors and normals and draws it with
 * OpenGL ES, optionally adding faint offset copies of the lines to soften them. The constructor
 * fills six copies of the grid points, each with one fixed axis normal, plus a color array whose
 * green rises with depth and an index list that uses only the first copy; all four go into direct
 * native-order buffers exposed by getters. pulse arms an animation that later draw calls step one
 * depth layer at a time by shifting where color reads start. The GL11 overload works from bound
 * buffer objects, the GL10 overload from the client buffers.
 */
package nl.cynorex.games.blockem3d;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GridFixedPoint
{
	private ShortBuffer vertexBuffer;
	private ShortBuffer indexBuffer;
	private FloatBuffer coloringBuffer;
	private ShortBuffer normalBuffer;
	private int xLength, yLength, zLength;
	private final short vertices[];
	private final short normals[];
	/**
	 * Shorts per copy of the grid, points times three; copy k starts at k times this value in both
	 * vertices and normals.
	 */
	private final short verticesSizeOffset;
	private final short indices[];
	private final float coloring[];
	/**
	 * After the constructor this is the number of indices written, and both draw overloads use it
	 * as the element count.
	 */
	int teller = 0;
	/**
	 * pulseDone false means a pulse is running; lastTime is the time of the last step,
	 * colorUpdateTeller counts steps taken, and colorBufferOffset is the byte offset used only by
	 * the GL11 overload.
	 */
	private boolean pulseDone = true;
	private long lastTime = System.currentTimeMillis();
	private int colorUpdateTeller = 0;
	private int colorBufferOffset = 0;

	public GridFixedPoint(int xBlocks, int yBlocks, int zBlocks)
	{
		this.xLength = xBlocks + 1;
		this.yLength = yBlocks + 1;
		this.zLength = zBlocks + 1;

		vertices = new short[zLength * yLength * xLength * 3 * 6]; // 6* Xyz = 6 mogelijke richtingen: links, rechts, boven, beneden, voor, achter in die volgorde
		normals = new short[zLength * yLength * xLength * 3 * 6];

		coloring = new float[zLength * yLength * xLength * 4 * 3]; // Rgba
		float r = 0.4f, g = 0.4f, b = 0.4f;
		// Green rises by deltaY per z layer, so with zLength 5 the layers get 0.4, 0.52, 0.64,
		// 0.76 and 0.88 and never reach 1.0.
		float deltaY = (1.0f - g) / zLength;

		verticesSizeOffset = (short) (zLength * yLength * xLength * 3);
		for (int z = 0; z < zLength; z++)
		{
			for (int y = 0; y < yLength; y++)
			{
				for (int x = 0; x < xLength; x++)
				{
					// Integer coordinates with z negated, so layer 2 sits at z = -2; all six
					// copies get identical positions and differ only in their normals below.
					vertices[vertCoords(x, y, z) + 0] = (short) x;
					vertices[vertCoords(x, y, z) + 1] = (short) y;
					vertices[vertCoords(x, y, z) + 2] = (short) -z;

					vertices[vertCoords(x, y, z) + 0 + verticesSizeOffset] = (short) x;
					vertices[vertCoords(x, y, z) + 1 + verticesSizeOffset] = (short) y;
					vertices[vertCoords(x, y, z) + 2 + verticesSizeOffset] = (short) -z;

					vertices[vertCoords(x, y, z) + 0 + verticesSizeOffset * 2] = (short) x;
					vertices[vertCoords(x, y, z) + 1 + verticesSizeOffset * 2] = (short) y;
					vertices[vertCoords(x, y, z) + 2 + verticesSizeOffset * 2] = (short) -z;

					vertices[vertCoords(x, y, z) + 0 + verticesSizeOffset * 3] = (short) x;
					vertices[vertCoords(x, y, z) + 1 + verticesSizeOffset * 3] = (short) y;
					vertices[vertCoords(x, y, z) + 2 + verticesSizeOffset * 3] = (short) -z;

					vertices[vertCoords(x, y, z) + 0 + verticesSizeOffset * 4] = (short) x;
					vertices[vertCoords(x, y, z) + 1 + verticesSizeOffset * 4] = (short) y;
					vertices[vertCoords(x, y, z) + 2 + verticesSizeOffset * 4] = (short) -z;

					vertices[vertCoords(x, y, z) + 0 + verticesSizeOffset * 5] = (short) x;
					vertices[vertCoords(x, y, z) + 1 + verticesSizeOffset * 5] = (short) y;
					vertices[vertCoords(x, y, z) + 2 + verticesSizeOffset * 5] = (short) -z;

					// Links
					normals[vertCoords(x, y, z) + 0] = 0;
					normals[vertCoords(x, y, z) + 1] = 0;
					normals[vertCoords(x, y, z) + 2] = 1;

					// Rechts
					normals[vertCoords(x, y, z) + 0 + verticesSizeOffset] = -1;
					normals[vertCoords(x, y, z) + 1 + verticesSizeOffset] = 0;
					normals[vertCoords(x, y, z) + 2 + verticesSizeOffset] = 0;

					// Boven
					normals[vertCoords(x, y, z) + 0 + verticesSizeOffset * 2] = 1;
					normals[vertCoords(x, y, z) + 1 + verticesSizeOffset * 2] = 0;
					normals[vertCoords(x, y, z) + 2 + verticesSizeOffset * 2] = 0;

					// Beneden
					normals[vertCoords(x, y, z) + 0 + verticesSizeOffset * 3] = 0;
					normals[vertCoords(x, y, z) + 1 + verticesSizeOffset * 3] = 0;
					normals[vertCoords(x, y, z) + 2 + verticesSizeOffset * 3] = -1;

					// Voor
					normals[vertCoords(x, y, z) + 0 + verticesSizeOffset * 4] = 0;
					normals[vertCoords(x, y, z) + 1 + verticesSizeOffset * 4] = -1;
					normals[vertCoords(x, y, z) + 2 + verticesSizeOffset * 4] = 0;

					// Achter
					normals[vertCoords(x, y, z) + 0 + verticesSizeOffset * 5] = 0;
					normals[vertCoords(x, y, z) + 1 + verticesSizeOffset * 5] = 1;
					normals[vertCoords(x, y, z) + 2 + verticesSizeOffset * 5] = 0;

					// Three RGBA colors per point with alpha 1.0, 0.7 and 0.3, which is 12 floats
					// or 48 bytes per point. The later draw passes start 16 and 32 bytes further
					// on.
					coloring[colorCoords(x, y, z) + 0] = r;
					coloring[colorCoords(x, y, z) + 1] = g;
					coloring[colorCoords(x, y, z) + 2] = b;
					coloring[colorCoords(x, y, z) + 3] = 1.0f;
					coloring[colorCoords(x, y, z) + 4] = r;
					coloring[colorCoords(x, y, z) + 5] = g;
					coloring[colorCoords(x, y, z) + 6] = b;
					coloring[colorCoords(x, y, z) + 7] = 0.7f;
					coloring[colorCoords(x, y, z) + 8] = r;
					coloring[colorCoords(x, y, z) + 9] = g;
					coloring[colorCoords(x, y, z) + 10] = b;
					coloring[colorCoords(x, y, z) + 11] = 0.3f;
				}
			}
			g += deltaY;
		}

		// Each z layer gets a rectangle of 4 lines (8 indices) and each x and each y gets 3 lines
		// (6 indices), which fills the array exactly.
		indices = new short[((xLength * 6)) + ((yLength * 6)) + (zLength * 8)];
		for (int z = 0; z < zLength; z++)
		{
			indices[teller++] = vertCoordsIndex(0, 0, z);
			indices[teller++] = vertCoordsIndex(xLength - 1, 0, z);
			indices[teller++] = vertCoordsIndex(xLength - 1, 0, z);
			indices[teller++] = vertCoordsIndex(xLength - 1, yLength - 1, z);
			indices[teller++] = vertCoordsIndex(xLength - 1, yLength - 1, z);
			indices[teller++] = vertCoordsIndex(0, yLength - 1, z);
			indices[teller++] = vertCoordsIndex(0, yLength - 1, z);
			indices[teller++] = vertCoordsIndex(0, 0, z);
		}
		// For each x, a U shape: along the bottom from layer 0 to the last layer, up that last
		// layer, and back along the top to layer 0.
		for (int x = 0; x < xLength; x++)
		{
			indices[teller++] = vertCoordsIndex(x, 0, 0);
			indices[teller++] = vertCoordsIndex(x, 0, zLength - 1);
			indices[teller++] = vertCoordsIndex(x, 0, zLength - 1);
			indices[teller++] = vertCoordsIndex(x, yLength - 1, zLength - 1);
			indices[teller++] = vertCoordsIndex(x, yLength - 1, zLength - 1);
			indices[teller++] = vertCoordsIndex(x, yLength - 1, 0);
		}
		// For each y, a U shape: along the left side to the last layer, across that layer, and
		// back along the right side.
		for (int y = 0; y < yLength; y++)
		{
			indices[teller++] = vertCoordsIndex(0, y, 0);
			indices[teller++] = vertCoordsIndex(0, y, zLength - 1);
			indices[teller++] = vertCoordsIndex(0, y, zLength - 1);
			indices[teller++] = vertCoordsIndex(xLength - 1, y, zLength - 1);
			indices[teller++] = vertCoordsIndex(xLength - 1, y, zLength - 1);
			indices[teller++] = vertCoordsIndex(xLength - 1, y, 0);
		}

		// 16 / 8 is the byte size of a short.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 16 / 8);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asShortBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);

		ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 16 / 8);
		ibb.order(ByteOrder.nativeOrder());
		indexBuffer = ibb.asShortBuffer();
		indexBuffer.put(indices);
		indexBuffer.position(0);

		// Holds the colors twice in a row, so reads shifted forward by up to zLength - 1 layers
		// plus the 8 floats of the extra passes stay inside the buffer; points past the first copy
		// take colors from the start of the second, so the gradient wraps round.
		ByteBuffer cbb = ByteBuffer.allocateDirect(coloring.length * 32 / 8 * 2);
		cbb.order(ByteOrder.nativeOrder());
		coloringBuffer = cbb.asFloatBuffer();
		coloringBuffer.put(coloring);
		coloringBuffer.put(coloring);
		coloringBuffer.position(0);

		ByteBuffer nbb = ByteBuffer.allocateDirect(normals.length * 16 / 8);
		nbb.order(ByteOrder.nativeOrder());
		normalBuffer = nbb.asShortBuffer();
		normalBuffer.put(normals);
		normalBuffer.position(0);
	}

	/**
	 * Short offset of point (x, y, z) in the first copy, x varying fastest, then y, then z; in a 5
	 * by 5 layer, point (1, 2, 1) is at 3 + 30 + 75 = 108.
	 */
	private int vertCoords(int x, int y, int z)
	{
		return x * 3 + xLength * y * 3 + yLength * z * xLength * 3;
	}

	/**
	 * Same ordering as vertCoords, but 12 floats per point for the three RGBA entries.
	 */
	private int colorCoords(int x, int y, int z)
	{
		return x * 4 * 3 + xLength * y * 4 * 3 + yLength * z * xLength * 4 * 3;
	}

	/**
	 * Vertex number in the first copy, as glDrawElements expects; point (1, 2, 1) in a 5 by 5
	 * layer is 36. Past 32767 the cast wraps, and GL_UNSIGNED_SHORT reads it back as unsigned.
	 */
	public short vertCoordsIndex(int x, int y, int z)
	{
		return (short) ((xLength * y + x) + (yLength * z * xLength));
	}

	/**
	 * Vertices per copy, so adding k times this to a vertCoordsIndex value picks the same point in
	 * copy k, with that copy's normal.
	 */
	public short getVertexOffsetForIndices()
	{
		return (short) (verticesSizeOffset / 3);
	}

	public ShortBuffer getPoints()
	{
		return vertexBuffer;
	}

	public FloatBuffer getColoring()
	{
		return coloringBuffer;
	}

	public ShortBuffer getNormals()
	{
		return normalBuffer;
	}

	public ShortBuffer getIndices()
	{
		return indexBuffer;
	}

	/**
	 * Only arms the pulse; stepping happens inside draw, so nothing changes until draw runs again.
	 */
	public void pulse()
	{
		pulseDone = false;
	}

	/**
	 * Sets no vertex pointer and passes byte offsets, so under GL ES 1.1 colors and indices come
	 * from the buffer objects the caller has bound. The depth range is left at 0.1 to 1.0
	 * afterwards.
	 */
	public void draw(GL11 gl, boolean semiAntiAlias)
	{
		gl.glDepthRangef(0.2f, 1.0f);
		gl.glEnableClientState(GL11.GL_COLOR_ARRAY);

		if (!pulseDone)
		{
			// Steps at most once per call, and only after more than 100 ms; with zLength 5 there
			// are four steps and the fifth tick resets. Setting lastTime to 0 makes the next pulse
			// step on its first draw.
			if ((System.currentTimeMillis() - lastTime) > 100)
			{
				if (colorUpdateTeller >= zLength - 1)
				{
					colorBufferOffset = 0;
					colorUpdateTeller = 0;
					lastTime = 0;
					pulseDone = true;
				}
				else
				{
					lastTime = System.currentTimeMillis();
					// One z layer in bytes: points per layer times 12 floats times 4 bytes, so 25
					// points give 1200.
					colorBufferOffset += yLength * xLength * 3 * 4 * 4;
					colorUpdateTeller++;
				}
			}
		}

		gl.glColorPointer(4, GL11.GL_FLOAT, 48, colorBufferOffset);
		gl.glDrawElements(GL11.GL_LINES, teller, GL11.GL_UNSIGNED_SHORT, 0);
		if (semiAntiAlias)
		{
			gl.glColorPointer(4, GL11.GL_FLOAT, 48, colorBufferOffset + 16);
			// The passes sit at +0.004, -0.004, -0.008 and +0.008 on x and y, and the last
			// translate brings the sum back to zero, leaving the matrix as it was.
			gl.glTranslatef(0.004f, 0.004f, 0);
			gl.glDrawElements(GL11.GL_LINES, teller, GL11.GL_UNSIGNED_SHORT, 0);
			gl.glTranslatef(-0.008f, -0.008f, 0);
			gl.glDrawElements(GL11.GL_LINES, teller, GL11.GL_UNSIGNED_SHORT, 0);
			gl.glColorPointer(4, GL11.GL_FLOAT, 48, colorBufferOffset + 32);
			gl.glTranslatef(-0.004f, -0.004f, 0);
			gl.glDrawElements(GL11.GL_LINES, teller, GL11.GL_UNSIGNED_SHORT, 0);
			gl.glTranslatef(0.016f, 0.016f, 0);
			gl.glDrawElements(GL11.GL_LINES, teller, GL11.GL_UNSIGNED_SHORT, 0);
			gl.glTranslatef(-0.008f, -0.008f, 0);
		}
		gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
		gl.glDepthRangef(0.1f, 1.0f);
	}

	/**
	 * Same passes as the GL11 overload, but the pulse progress lives in coloringBuffer's position,
	 * counted in floats, while the counter and timer are shared with the GL11 overload.
	 */
	public void draw(GL10 gl, boolean semiAntiAlias)
	{
		gl.glDepthRangef(0.2f, 1.0f);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

		if (!pulseDone)
		{
			if ((System.currentTimeMillis() - lastTime) > 100)
			{
				if (colorUpdateTeller >= zLength - 1)
				{
					coloringBuffer.position(0);
					colorUpdateTeller = 0;
					lastTime = 0;
					pulseDone = true;
				}
				else
				{
					lastTime = System.currentTimeMillis();
					// One layer in floats, a quarter of the GL11 byte step.
					coloringBuffer.position(coloringBuffer.position() + yLength * xLength * 3 * 4);
					colorUpdateTeller++;
				}
			}
		}

		gl.glColorPointer(4, GL10.GL_FLOAT, 48, coloringBuffer);
		gl.glDrawElements(GL10.GL_LINES, teller, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		if (semiAntiAlias)
		{
			// Four floats is 16 bytes, the same jump to the next RGBA entry as in the GL11
			// overload.
			coloringBuffer.position(coloringBuffer.position() + 4);
			gl.glColorPointer(4, GL10.GL_FLOAT, 48, coloringBuffer);
			gl.glTranslatef(0.004f, 0.004f, 0);
			gl.glDrawElements(GL10.GL_LINES, teller, GL10.GL_UNSIGNED_SHORT, indexBuffer);
			gl.glTranslatef(-0.008f, -0.008f, 0);
			gl.glDrawElements(GL10.GL_LINES, teller, GL10.GL_UNSIGNED_SHORT, indexBuffer);
			coloringBuffer.position(coloringBuffer.position() + 4);
			gl.glColorPointer(4, GL10.GL_FLOAT, 48, coloringBuffer);
			gl.glTranslatef(-0.004f, -0.004f, 0);
			gl.glDrawElements(GL10.GL_LINES, teller, GL10.GL_UNSIGNED_SHORT, indexBuffer);
			gl.glTranslatef(0.016f, 0.016f, 0);
			gl.glDrawElements(GL10.GL_LINES, teller, GL10.GL_UNSIGNED_SHORT, indexBuffer);
			// Goes back to the pulse start, so the next frame does not carry the 8 extra floats.
			coloringBuffer.position(coloringBuffer.position() - 8);
			gl.glTranslatef(-0.008f, -0.008f, 0);
		}
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDepthRangef(0.1f, 1.0f);
	}
}
