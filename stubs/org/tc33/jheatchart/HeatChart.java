// Stand-in for the outside JHeatChart library (no registry serves it): draws a heat map of a
// table of values.
package org.tc33.jheatchart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class HeatChart {
	private static final int AXIS_VALUES_SPACE = 20;
	private final double[][] data;
	private Dimension cellSize = new Dimension(20, 20);
	private Color highValueColour = Color.BLACK;
	private Color lowValueColour = Color.WHITE;
	private boolean showXAxisValues = true;
	private boolean showYAxisValues = true;
	private int axisThickness = 2;
	private int chartMargin = 20;

	public HeatChart(double[][] data) {
		this.data = data;
	}

	public void setCellSize(Dimension cellSize) {
		this.cellSize = cellSize;
	}

	public void setHighValueColour(Color colour) {
		highValueColour = colour;
	}

	public void setLowValueColour(Color colour) {
		lowValueColour = colour;
	}

	public void setShowXAxisValues(boolean show) {
		showXAxisValues = show;
	}

	public void setShowYAxisValues(boolean show) {
		showYAxisValues = show;
	}

	public void setAxisThickness(int thickness) {
		axisThickness = thickness;
	}

	public void setChartMargin(int margin) {
		chartMargin = margin;
	}

	/**
	 * Draws cell [row][column] as a block whose colour runs from the low to the high colour as its
	 * value runs from the smallest to the largest value, inside the margin and axes.
	 */
	public Image getChartImage() {
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (double[] row : data)
			for (double v : row) {
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		int columns = data[0].length, rows = data.length;
		int left = chartMargin + axisThickness + (showYAxisValues ? AXIS_VALUES_SPACE : 0);
		int top = chartMargin;
		int mapWidth = columns * cellSize.width, mapHeight = rows * cellSize.height;
		int width = left + mapWidth + chartMargin;
		int height = top + mapHeight + axisThickness + (showXAxisValues ? AXIS_VALUES_SPACE : 0) + chartMargin;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < columns; c++) {
				double share = max > min ? (data[r][c] - min) / (max - min) : 0;
				g.setColor(blend(share));
				g.fillRect(left + c * cellSize.width, top + r * cellSize.height, cellSize.width, cellSize.height);
			}
		g.setColor(Color.BLACK);
		g.fillRect(left - axisThickness, top, axisThickness, mapHeight + axisThickness);
		g.fillRect(left - axisThickness, top + mapHeight, mapWidth + axisThickness, axisThickness);
		// Only the first and last index are drawn on each axis, with no title or axis labels,
		// unlike JHeatChart, which by default labels every axis value and also draws a title and
		// axis labels.
		if (showXAxisValues) {
			g.drawString("0", left, top + mapHeight + axisThickness + AXIS_VALUES_SPACE - 5);
			g.drawString("" + (columns - 1), left + mapWidth - cellSize.width, top + mapHeight + axisThickness + AXIS_VALUES_SPACE - 5);
		}
		if (showYAxisValues) {
			g.drawString("0", chartMargin, top + cellSize.height);
			g.drawString("" + (rows - 1), chartMargin, top + mapHeight);
		}
		g.dispose();
		return image;
	}

	private Color blend(double share) {
		return new Color(
				(int) Math.round(lowValueColour.getRed() + share * (highValueColour.getRed() - lowValueColour.getRed())),
				(int) Math.round(lowValueColour.getGreen() + share * (highValueColour.getGreen() - lowValueColour.getGreen())),
				(int) Math.round(lowValueColour.getBlue() + share * (highValueColour.getBlue() - lowValueColour.getBlue())));
	}
}
