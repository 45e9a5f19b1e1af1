/*
 * Finds the bounding box of a foreground region in a row-major binary image, where a pixel equal
 * to 1 is foreground. getEye and getMouth do the same thing: getFirstMatchPoint picks a seed
 * pixel, then getRegion walks the region's outline from that seed. They return the box of the
 * pixels the walk visits. getMouth2 instead boxes every foreground pixel in the image. Each
 * returned Rect stores the last foreground column and row in right and bottom, not one past them.
 */
package com.weltarix.processor;

import android.graphics.Point;
import android.graphics.Rect;

public class BinaryImageUtil {


    public static Rect getEye(int[] image,int width,int height,int startX, int startY) {
        Point point = getFirstMatchPoint(image, startX, startY, width, height);

        if (point == null)return null;

        // 通过连通域找到眼睛
        return getRegion(image,point,width);
    }

    public static Rect getMouth(int[] image, int width, int height, int startX, int startY) {

        Point point = getFirstMatchPoint(image, startX, startY, width, height);

        if (point == null)return null;

        // 通过连通域找到嘴巴
        return getRegion(image,point,width);
    }

    @Deprecated
    public static Rect getMouth2(int[] image, int width, int height, int startX, int startY) {

        Point point = getFirstMatchPoint(image, startX, startY, width, height);

        if (point == null)return null;

        // 取整幅图中所有匹配点的外接矩形
        Rect rect = new Rect();
        rect.left = point.x;
        rect.top = point.y;
        rect.right = point.x;
        rect.bottom = point.y;

        final int MATCH_VALUE = 1;

        // startX and startY only choose the seed here; the scan covers the whole image.
        for (int x = 0; x < width; ++x) {
            for (int y = 0; y < height; ++y) {
                int offset = x + y * width;

                if (image[offset] == MATCH_VALUE) {
                    if (x < rect.left)rect.left = x;
                    if (x > rect.right)rect.right = x;
                    if (y < rect.top)rect.top = y;
                    if (y > rect.bottom)rect.bottom = y;
                }


            }
        }

        return rect;
    }

    /**
     * Scans column by column from startX, each column top down from startY. It returns the
     * leftmost match, topmost within that column, or null.
     */
    private static Point getFirstMatchPoint(int[] ori_buffer, int startX, int startY, int width, int height) {
        Point point = null;

        final int MATCH_VALUE = 1;

        // Rows above startY are skipped in every column, not just in the first one.
        for (int x = startX; x < width; ++x) {
            for (int y = startY; y < height; ++y) {
                int offset = y * width + x;


                // 找到第一个匹配的坐标.
                if (ori_buffer[offset] == MATCH_VALUE) {
                    point = new Point();
                    point.x = x;
                    point.y = y;
                    return point;
                }
            }
        }
        return point;
    }

    public static Rect getRegion(int[] image, Point startPoint, int width) {
        final int MATCH_VALUE = 1;

        // 左上右下
        int[] step = {-1, -width, 1, width};


        // 从向上的方向开始搜索
        int direction = 1;

        int minx, maxx, miny, maxy;

        int x = startPoint.x;
        int y = startPoint.y;
        int start_offset = x + y * width;
        // -1 表示尚未开始沿边界行走
        int current_offset = -1;

        // 记录左右上下.
        minx = maxx = startPoint.x;
        miny = maxy = startPoint.y;

        // Each pass tries four directions clockwise from the current one. After a move, the
        // direction turns one step counterclockwise, so a move up makes the next pass start with
        // left. The walk stops on returning to the seed, or at an isolated pixel with no
        // foreground neighbour.
        while (current_offset != start_offset) {
            if (current_offset == -1) {

                current_offset = start_offset;
            }

            boolean bFind = false;
            for (int i = 0; i < 4; ++i) {

                int pos = current_offset + step[direction];
                // A step off the grid, or across a row's end, counts as background.
                boolean inside = pos >= 0 && pos < image.length
                        && !(direction == 0 && current_offset % width == 0)
                        && !(direction == 2 && pos % width == 0);

                // Example of the wrap guard: with width 5, offset 10 is x 0 of row 2, and an
                // unguarded left step would reach offset 9, the last pixel of row 1.
                if (inside && image[pos] == MATCH_VALUE) {
                    current_offset = pos;
                    direction = (direction + 3) % 4;

                    // 记录left, right, top, bottom
                    x = pos % width;
                    y = pos / width;

                    if (minx > x)
                        minx = x;

                    if (maxx < x)
                        maxx = x;

                    if (miny > y)
                        miny = y;

                    if (maxy < y)
                        maxy = y;
                    bFind = true;
                    break;
                }
                direction = (direction + 1) % 4;
            }

            if (!bFind) {
                break;
            }
        }

        return new Rect(minx, miny, maxx, maxy);
    }

}
