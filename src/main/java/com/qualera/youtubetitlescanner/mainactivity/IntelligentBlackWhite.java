/*
 * Turns a bitmap into pure black and white in place, using a threshold that varies across the
 * image. calculateAverageValues samples mean grey over a grid of xDimensions by yDimensions
 * points. execute blends the four grid points around each pixel by distance into a local level. It
 * then shifts that level by grenzValue and by how far the whole image's mean grey, from
 * imgAvgGreyScale, lies from 128. The helpers pass the current pixel through the static colorInt
 * and rgb fields, so colorInt has to be set before getGrayScale or intToRGB is called.
 */
package com.qualera.youtubetitlescanner.mainactivity;

import android.graphics.Bitmap;

public abstract class IntelligentBlackWhite {

    private static int colorInt = 0;
    private static int[] rgb = new int[3];
    private static int avgGreyScale;

    public static Bitmap execute(Bitmap newBitmap, int grenzValue, int xDimensions, int yDimensions){



        // At least two points per axis keep the divisor dimensions - 1 above zero and give every
        // cell a point on each side.
        if (xDimensions < 2)
            xDimensions = 2;
        if (yDimensions < 2)
            yDimensions = 2;

        avgGreyScale = imgAvgGreyScale(newBitmap);


        int[][] averageValues = calculateAverageValues(newBitmap, xDimensions, yDimensions);

        int xMax = 1;
        int yMax = 1;

        // Grid points sit every step pixels from 0; e.g. width 100 with xDimensions 5 gives xStep
        // 25 and points at 0, 25, 50, 75 and 100.
        int xStep = newBitmap.getWidth() / (xDimensions - 1);
        int yStep = newBitmap.getHeight() / (yDimensions - 1);
        // Distances are taken as a share of a cell's diagonal, so each weight runs from 1 at its
        // sample point down to 0 at the far corner.
        float diagonal = pythagoras(xStep, yStep);
        for (int x = 0; x < newBitmap.getWidth(); x++) {
            yMax = 1;
            for (int y = 0; y < newBitmap.getHeight(); y++) {

                // xMax and yMax index the right and lower grid points of the current cell; with
                // xStep 25, xMax moves from 1 to 2 at x = 26, and neither passes the last point.
                if ((xMax * xStep) < x && xMax < (xDimensions - 1))
                    xMax++;

                if ((yMax * yStep) < y && yMax < (yDimensions - 1))
                    yMax++;

                if ((xMax * xStep) < x && xMax < (xDimensions - 1))
                    xMax++;

                if ((yMax * yStep) < y && yMax < (yDimensions - 1))
                    yMax++;

                float blackValue = 0;
                float totalSumValue = 0;
                float valuePercentage;

                valuePercentage = 1 - pythagoras((x - (xMax - 1) * xStep), (y - (yMax - 1) * yStep)) / diagonal;
                blackValue += (int)(averageValues[xMax - 1][yMax - 1] * valuePercentage);
                totalSumValue += valuePercentage;

                valuePercentage = 1 - pythagoras((x - xMax * xStep), (y - (yMax - 1) * yStep)) / diagonal;
                blackValue += (int)(averageValues[xMax][yMax - 1] * valuePercentage);
                totalSumValue += valuePercentage;

                valuePercentage = 1 - pythagoras((x - (xMax - 1) * xStep), (y - yMax * yStep)) / diagonal;
                blackValue += (int)(averageValues[xMax - 1][yMax] * valuePercentage);
                totalSumValue += valuePercentage;

                valuePercentage = 1 - pythagoras((x - xMax * xStep), (y - yMax * yStep)) / diagonal;
                blackValue += (int)(averageValues[xMax][yMax] * valuePercentage);
                totalSumValue += valuePercentage;

                // Dividing by the weight sum turns the four weighted means into a weighted
                // average.
                blackValue = (blackValue / totalSumValue);

                colorInt = newBitmap.getPixel(x, y);


                // white and black without alpha
                if (getGrayScale() > (int)blackValue + grenzValue + 128 - avgGreyScale) {
                    newBitmap.setPixel(x, y, 0xFFFFFF);
                } else {
                    newBitmap.setPixel(x, y, 0);
                }

            }
        }
        return newBitmap;

    }

    private static int[][] calculateAverageValues(Bitmap newBitmap, int xDimensions, int yDimensions) {

        int[][] averageValues = new int [xDimensions][yDimensions];
        for (int xA = 0; xA < xDimensions; xA++) {

            for (int yA = 0; yA < yDimensions; yA++) {

                System.out.println("xA: "+xA+" yA: "+yA);

                int xRadius = newBitmap.getWidth() / (xDimensions - 1);
                int yRadius = newBitmap.getHeight() / (yDimensions - 1);
                int greySum = 0;
                int pixelCount = 0;
                // Each window is one step wide and centred on its grid point, clipped at 0; with
                // width 100 and five points, point 0 covers x 0 to 12, point 2 covers 38 to 62,
                // and the last window is stretched to stop before width - 1, covering 88 to 98.
                int xBegin = xA * xRadius - xRadius/2 ;
                int yBegin = yA * yRadius - yRadius/2 ;
                if (xA == xDimensions - 1)
                    xRadius = newBitmap.getWidth() - xBegin - 1;
                if (yA == yDimensions - 1)
                    yRadius = newBitmap.getHeight() - yBegin - 1;
                int xCoordinate = xBegin;
                if (xBegin < 0){
                    xCoordinate = 0;
                }
                for (int x = xCoordinate; x < xBegin + xRadius; x++) {

                    int yCoordinate = yBegin;
                    if (yBegin < 0) {
                        yCoordinate = 0;
                    }
                    for (int y = yCoordinate; y < yBegin + yRadius; y++) {
                        pixelCount++;
                        colorInt = newBitmap.getPixel(x, y);
                        greySum += getGrayScale();
                    }
                }
                greySum /= pixelCount;

                averageValues[xA][yA] = greySum;
            }
        }
        return  averageValues;

    }

    private static int imgAvgGreyScale(Bitmap newBitmap){

        long greySum = 0;
        for (int i = 0; i < newBitmap.getWidth(); i++) {
            for(int j = 0; j < newBitmap.getHeight(); j++) {
                colorInt = newBitmap.getPixel(i, j);
                intToRGB();
                greySum += rgb[0] + rgb[1] + rgb[2];
            }
        }
        // The long sum of three channels per pixel is divided by three times the pixel count,
        // giving a mean grey from 0 to 255.
        greySum /= newBitmap.getWidth() * newBitmap.getHeight() * 3L;

        return (int) greySum;
    }

    private static float pythagoras(float a, float b){

        return (float) Math.sqrt(a * a + b * b);
    }

    private static int getGrayScale(){

        intToRGB();
        return (rgb[0] + rgb[1] + rgb[2]) / 3 ;
    }

    private static void intToRGB(){

        // Shifts pull the red, green and blue bytes out of colorInt, and the alpha byte is
        // dropped.
        rgb[0] = 255 & (colorInt >> 16);
        rgb[1] = 255 & (colorInt >> 8);
        rgb[2] = 255 & (colorInt);
    }

    private static void rGBtoInt(){

        colorInt = ((rgb[0] & 0xff) << 16) | ((rgb[1] & 0xff) << 8) | (rgb[2] & 0xff);
    }

}
