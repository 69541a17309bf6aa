package com.dalsanex.android;

import android.content.res.AssetManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Estimates the height of the EGM96 geoid above the WGS-84 ellipsoid. The asset egm96_15.bin holds
 * the 15-minute grid: 721 rows from 90°S to 90°N, each of 1440 columns from 180°W eastward, every
 * height a big-endian signed 16-bit number of centimetres. Heights between the grid's nodes are
 * interpolated bilinearly, and longitudes wrap at 180°.
 */
final class GeoidHeightEstimator {
    private static final String GRID_ASSET = "egm96_15.bin";
    private static final int ROWS = 721;
    private static final int COLUMNS = 1440;
    private static final double SPACING = 0.25; // degrees between grid nodes

    private static short[] sHeights; // grid heights in centimetres, row after row from the south

    private GeoidHeightEstimator() {
    }

    static boolean isInitialized() {
        return sHeights != null;
    }

    /**
     * Reads the grid from the app's assets.
     */
    static void initialize(AssetManager assets) {
        byte[] bytes = new byte[ROWS * COLUMNS * 2];
        try (DataInputStream in = new DataInputStream(assets.open(GRID_ASSET))) {
            in.readFully(bytes);
        } catch (IOException e) {
            throw new IllegalStateException("The geoid grid could not be read", e);
        }
        short[] heights = new short[ROWS * COLUMNS];
        ByteBuffer.wrap(bytes).asShortBuffer().get(heights);
        sHeights = heights;
    }

    /**
     * @return the geoid's height above the ellipsoid at the given point, in centimetres.
     */
    static double computeGeoidHeight(double latitude, double longitude) {
        double row = (latitude + 90) / SPACING;
        double column = (((longitude + 180) % 360 + 360) % 360) / SPACING;

        int row0 = Math.min((int) Math.floor(row), ROWS - 2);
        int column0 = (int) Math.floor(column);
        int column1 = (column0 + 1) % COLUMNS;
        double rowFraction = row - row0;
        double columnFraction = column - column0;

        double south = height(row0, column0) * (1 - columnFraction) +
                height(row0, column1) * columnFraction;
        double north = height(row0 + 1, column0) * (1 - columnFraction) +
                height(row0 + 1, column1) * columnFraction;
        return south * (1 - rowFraction) + north * rowFraction;
    }

    private static double height(int row, int column) {
        return sHeights[row * COLUMNS + column];
    }
}
