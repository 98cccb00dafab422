/*
 * Builds a green wire-frame box for OpenGL ES 1.0 and draws it as line segments. The constructor
 * computes all points in float coordinates (x and y from -1 to 1, z from -2 to 2) and links them
 * into index pairs. It copies both arrays once into direct native-order buffers. draw only points
 * GL at those buffers and issues one GL_LINES call.
 */
package nl.cynorex.games.blockem3d;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Grid
{
	private FloatBuffer vertexBuffer;
	private ShortBuffer indexBuffer;
	private float xBlockSize;
	private float yBlockSize;
	private float zBlockSize;

	public Grid(int xBlocks, int yBlocks, int zBlocks)
	{
		int xLength = xBlocks + 1;
		int yLength = yBlocks + 1;
		int zLength = zBlocks + 1;

		// Room for four batches of xLength + yLength points plus four runs of zLength points along
		// z, three floats each.
		float vertices[] = new float[(zLength * 4 + 2 * 2 * (xLength + yLength)) * 3];
		float xMinVal = -1, xMaxVal = 1;
		float yMinVal = -1, yMaxVal = 1;
		float zMinVal = -2, zMaxVal = 2;
		// Spacing is the axis span over the block count: four x blocks give 2 / 4 = 0.5, four z
		// blocks give 4 / 4 = 1.0. Zero blocks divide by float zero, so the size becomes infinite
		// instead of throwing.
		xBlockSize = Math.abs(2 * xMaxVal) / (xLength - 1);
		yBlockSize = Math.abs(2 * yMaxVal) / (yLength - 1);
		zBlockSize = Math.abs(2 * zMaxVal) / (zLength - 1);

		float xs[] = new float[xLength];
		for (int x = 0; x < xs.length; x++)
		{
			xs[x] = x * xBlockSize + xMinVal;
		}

		float ys[] = new float[yLength];
		for (int y = 0; y < ys.length; y++)
		{
			ys[y] = y * yBlockSize + yMinVal;
		}

		float zs[] = new float[zLength];
		for (int z = 0; z < zs.length; z++)
		{
			zs[z] = z * zBlockSize + zMinVal;
		}

		int teller = 0;
		// Fills four batches in the order (z min, y min), (z min, y max), (z max, y min), (z max,
		// y max), each xLength + yLength points long; the index loop below finds partners by
		// adding whole batches, so this order must hold.
		for (float fz = zMinVal, z = 0; z < 2; z++)
		{
			for (float fy = yMinVal, y = 0; y < 2; y++)
			{
				for (int x = 0; x < xs.length; x++, teller += 3)
				{
					vertices[teller + 0] = xs[x];
					vertices[teller + 1] = fy;
					vertices[teller + 2] = fz;
				}
				for (int y2 = 0; y2 < ys.length; y2++, teller += 3)
				{
					vertices[teller + 0] = fy;
					vertices[teller + 1] = ys[y2];
					vertices[teller + 2] = fz;
				}
				fy = yMaxVal;
			}
			fz = zMaxVal;
		}

		// firstLine and lastLine are float offsets, divided by three below to become vertex
		// numbers; lastLine marks the start of the fourth run, not the end.
		int firstLine = teller;
		for (int z = 0; z < zs.length; z++, teller += 3)
		{
			vertices[teller + 0] = xMinVal;
			vertices[teller + 1] = yMinVal;
			vertices[teller + 2] = zs[z];

		}
		for (int z = 0; z < zs.length; z++, teller += 3)
		{
			vertices[teller + 0] = xMaxVal;
			vertices[teller + 1] = yMinVal;
			vertices[teller + 2] = zs[z];
		}
		for (int z = 0; z < zs.length; z++, teller += 3)
		{
			vertices[teller + 0] = xMaxVal;
			vertices[teller + 1] = yMaxVal;
			vertices[teller + 2] = zs[z];
		}
		int lastLine = teller;
		for (int z = 0; z < zs.length; z++, teller += 3)
		{
			vertices[teller + 0] = xMinVal;
			vertices[teller + 1] = yMaxVal;
			vertices[teller + 2] = zs[z];
		}

		short indices[] = new short[(xLength + yLength + (zLength * 4) + ((xLength + yLength) * 2)) * 2];
		int stelTeller = 0;
		// With S = xLength + yLength, point i of batch 0 links to batch 1 (i + S) and batch 2 (i +
		// 2S), and point i of batch 1 links to batch 3 (i + 3S).
		for (int i = 0; i < xLength + yLength; i++)
		{
			indices[stelTeller++] = (short) i;
			indices[stelTeller++] = (short) (i + xLength + yLength);

			indices[stelTeller++] = (short) i;
			indices[stelTeller++] = (short) (2 * (xLength + yLength) + i);

			indices[stelTeller++] = (short) (i + xLength + yLength);
			indices[stelTeller++] = (short) (i + xLength + yLength + 2 * (xLength + yLength));
		}
		// Covers the first three runs, 3 * zLength points, so i + zLength always lands on the same
		// z step in the next run.
		for (int i = firstLine / 3; i < lastLine / 3; i++)
		{
			indices[stelTeller++] = (short) (i);
			indices[stelTeller++] = (short) (i + zLength);
		}
		// Closes the ring of edge runs by pairing the fourth run with the first.
		for (int i = 0; i < zLength; i++)
		{
			indices[stelTeller++] = (short) (lastLine / 3 + i);
			indices[stelTeller++] = (short) (firstLine / 3 + i);
		}

		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);

		ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
		ibb.order(ByteOrder.nativeOrder());
		indexBuffer = ibb.asShortBuffer();
		indexBuffer.put(indices);
		indexBuffer.position(0);
	}

	public float getXBlockSize()
	{
		return xBlockSize;
	}

	public float getYBlockSize()
	{
		return yBlockSize;
	}

	public float getZBlockSize()
	{
		return zBlockSize;
	}

	public void draw(GL10 gl)
	{
		gl.glColor4f(0, 1, 0, 1);
		// The narrowed depth range is left in place after drawing.
		gl.glDepthRangef(0.2f, 1.0f);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

		// Uses the full capacity as the count, so every pair built in the constructor is drawn.
		gl.glDrawElements(GL10.GL_LINES, indexBuffer.capacity(), GL10.GL_UNSIGNED_SHORT, indexBuffer);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
