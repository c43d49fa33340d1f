// Stand-in for the vector map renderer (a renderer is not rebuilt): it decodes the stand-in tile
// server's own text format, one tab-separated row per item, "zoom x y" first:
//   z x y B #rrggbb                                    the tile's colour
//   z x y P px py #rrggbb size icon|- text             a point label at px, py of the tile
//   z x y L #rrggbb size text px,py,angle;...          a road name, one vertex per character
// A tile is drawn in its colour only; icons are read from the assets.
package com.sydedex.mapapi.map.vmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class VectorMapEngine {
	private final Context context;

	public VectorMapEngine(Context context) {
		this.context = context;
	}

	private static List<String[]> rows(byte[] buffer, int x, int y, int z) {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : new String(buffer, StandardCharsets.UTF_8).split("\n")) {
			String[] row = line.split("\t");
			if (row.length > 4 && row[0].equals(String.valueOf(z)) && row[1].equals(String.valueOf(x))
					&& row[2].equals(String.valueOf(y))) {
				rows.add(row);
			}
		}
		return rows;
	}

	/** Draws the tile x, y, z into bitmap, and decodes its labels too when labels is given. */
	public boolean vectorDecodeFromBuffer(LabelMap labels, Bitmap bitmap, byte[] buffer, int x, int y, int z) {
		int color = Color.rgb(0xF0, 0xED, 0xE5);
		for (String[] row : rows(buffer, x, y, z)) {
			if (row[3].equals("B")) {
				color = Color.parseColor(row[4]);
			}
		}
		bitmap.eraseColor(color);
		return labels == null || vectorDecodeFromBufferLabel(labels, buffer, x, y, z);
	}

	public boolean vectorDecodeFromBufferLabel(LabelMap labels, byte[] buffer, int x, int y, int z) {
		List<PointLabel> points = new ArrayList<PointLabel>();
		List<LineLabel> lines = new ArrayList<LineLabel>();
		for (String[] row : rows(buffer, x, y, z)) {
			if (row[3].equals("P")) {
				PointLabel label = new PointLabel();
				label.x = Integer.parseInt(row[4]);
				label.y = Integer.parseInt(row[5]);
				label.FontStyle.nColor = Color.parseColor(row[6]);
				label.FontStyle.sTextSize = Short.parseShort(row[7]);
				label.IconStyle.cUrl = row[8].equals("-") ? "" : row[8];
				label.Text = row[9];
				label.nTextCount = row[9].length();
				points.add(label);
			} else if (row[3].equals("L")) {
				LineLabel line = new LineLabel();
				line.FontStyle.nColor = Color.parseColor(row[4]);
				line.FontStyle.sTextSize = Short.parseShort(row[5]);
				String[] vertexes = row[7].split(";");
				line.Vertexs = new LabelVertex[Math.min(vertexes.length, row[6].length())];
				for (int i = 0; i < line.Vertexs.length; i++) {
					String[] v = vertexes[i].split(",");
					line.Vertexs[i] = new LabelVertex();
					line.Vertexs[i].sWord = row[6].substring(i, i + 1);
					line.Vertexs[i].sX = Integer.parseInt(v[0]);
					line.Vertexs[i].sY = Integer.parseInt(v[1]);
					line.Vertexs[i].dAngle = Double.parseDouble(v[2]);
				}
				lines.add(line);
			}
		}
		labels.PointLabel = points.toArray(new PointLabel[0]);
		labels.LineLabel = lines.toArray(new LineLabel[0]);
		return true;
	}

	public Bitmap readAssetsImg(String name) {
		try (InputStream in = context.getAssets().open(name)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}
}
