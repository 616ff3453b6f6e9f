/*
 * Builds a 4x4 OpenGL matrix that places a full-screen textured quad in a view whose aspect
 * differs from the texture's, by choosing an orthographic box from the fill mode and the two
 * aspect ratios. computeFitMatrix writes the product of that projection and a fixed look-at camera
 * into the caller's array M. applyScaleTranslate then changes such a matrix in place, and
 * identityMatrix supplies a fresh starting matrix. All matrices are the 16-float column-major
 * arrays used by android.opengl.Matrix.
 */
package com.zaldetra.joiplayer.util;

import android.opengl.Matrix;

public class MatrixUtils {

    /**
     * 计算输入的纹理尺寸在给定的屏幕条件下自适应所需的变换矩阵
     *
     * @param M          模型视图投影矩阵
     * @param fillMode   填充模式
     * @param textWidth  纹理宽度
     * @param textHeight 纹理高度
     * @param viewWidth  屏幕宽度
     * @param viewHeight 屏幕高度
     */
    public static void computeFitMatrix(float[] M, int fillMode, int textWidth, int textHeight, int viewWidth, int viewHeight) {
        // Non-positive sizes return at once and leave M exactly as the caller passed it; these
        // checks also keep both aspect divisions below away from zero.
        if (textHeight <= 0 || textWidth <= 0) {
            return;
        }
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        // Example used in the cases below: a 1080x2160 view gives 0.5 and a 1920x960 texture gives
        // 2.0.
        float view_aspect = (float) viewWidth / viewHeight;
        float tex_aspect = (float) textWidth / textHeight;

        float[] P = new float[16];
        float[] V = new float[16];
        // 设置为正交投影
        float left, right, bottom, top, near = 1f, far = 3f;

        // 填充模式为平铺时，忽略，自行填充为正交投影（即不进行特定的投影变换）
        boolean skip = false;
        // Mode 0 maps the quad's -1..1 square onto the whole view on both axes, so the texture is
        // stretched to the view's aspect whatever its own is.
        if (fillMode == 0) {
            Matrix.orthoM(P, 0, -1f, 1f, -1f, 1f, 1, 3);
            // 设置摄像机位置
            float eyeX = 0f, eyeY = 0f, eyeZ = 1f;
            // 参考系原点
            float centerX = 0f, centerY = 0f, centerZ = 0f;
            // 竖直向量
            float upX = 0f, upY = 1f, upZ = 0f;
            // The eye sits at z=1 looking at the origin with +y up; with near 1 and far 3 the
            // visible depth covers world z from 0 down to -2.
            Matrix.setLookAtM(V, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
            Matrix.multiplyMM(M, 0, P, 0, V, 0);
            skip = true;
        }

        if (!skip) {
            boolean knownMode = true;
            // 计算投影范围（对应OpenGL中的“盒子”）
            if (tex_aspect > view_aspect) {
                // 纹理更宽，屏幕更高
                switch (fillMode) {
                    // With the example ratios 2.0 and 0.5 the box is -0.25..0.25 across, so only
                    // the centre quarter of the quad's width reaches the screen, and that part has
                    // the view's aspect.
                    case 1:
                        left = -view_aspect / tex_aspect;
                        right = view_aspect / tex_aspect;
                        bottom = -1f;
                        top = 1f;
                        break;
                    // With the same ratios bottom and top become -4..4, so the quad fills the
                    // whole width but only the middle quarter of the height.
                    case 2:
                        left = -1f;
                        right = 1f;
                        bottom = -tex_aspect / view_aspect;
                        top = tex_aspect / view_aspect;
                        break;
                    // The box runs -7..1 vertically in the example, so the quad fills the top
                    // quarter of the view.
                    case 3:
                        left = -1f;
                        right = 1f;
                        bottom = 1f - 2 * tex_aspect / view_aspect;
                        top = 1f;
                        break;
                    // The box runs -1..7 vertically in the example, so the quad fills the bottom
                    // quarter of the view.
                    case 4:
                        left = -1f;
                        right = 1f;
                        bottom = -1f;
                        top = -1f + 2 * tex_aspect / view_aspect;
                        break;
                    // The zeros only satisfy Java's definite assignment; knownMode false is what
                    // stops the projection from being set.
                    default:
                        left = 0;
                        right = 0;
                        bottom = 0;
                        top = 0;
                        knownMode = false;
                        break;
                }
            } else {
                // 纹理更高，屏幕更宽
                switch (fillMode) {
                    // Example with texture 0.5 and view 2.0: the box is -0.25..0.25 vertically, so
                    // only the middle quarter of the quad's height is shown.
                    case 1:
                        left = -1f;
                        right = 1f;
                        bottom = -tex_aspect / view_aspect;
                        top = tex_aspect / view_aspect;
                        break;
                    // With the same ratios the box is -4..4 across: the quad fills the full height
                    // and the middle quarter of the width.
                    case 2:
                        left = -view_aspect / tex_aspect;
                        right = view_aspect / tex_aspect;
                        bottom = -1f;
                        top = 1f;
                        break;
                    // right becomes 2*4-1 = 7, so the quad fills the left quarter of the view.
                    case 3:
                        left = -1f;
                        right = 2f * view_aspect / tex_aspect - 1f;
                        bottom = -1f;
                        top = 1f;
                        break;
                    // left becomes 1-2*4 = -7, so the quad fills the right quarter of the view.
                    case 4:
                        left = 1f - 2 * view_aspect / tex_aspect;
                        right = 1f;
                        bottom = -1f;
                        top = 1f;
                        break;
                    default:
                        left = 0;
                        right = 0;
                        top = 0;
                        bottom = 0;
                        knownMode = false;
                        break;
                }
            }
            // 未知的填充模式不设置投影矩阵
            if (knownMode) {
                // Skipped for an unknown mode, which leaves P as its new all-zero array, so the
                // product written to M is all zeros.
                Matrix.orthoM(P, 0, left, right, bottom, top, near, far);
            }
            // 设置摄像机位置
            float eyeX = 0f, eyeY = 0f, eyeZ = 1f;
            // 参考系原点
            float centerX = 0f, centerY = 0f, centerZ = 0f;
            // 竖直向量
            float upX = 0f, upY = 1f, upZ = 0f;
            Matrix.setLookAtM(V, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
            // M = P * V; the result replaces whatever M held before.
            Matrix.multiplyMM(M, 0, P, 0, V, 0);
        }
    }

    /**
     * Both calls post-multiply, so the translation acts in the already scaled coordinates. The
     * caller's array is changed in place and the same array is returned. With sx equal to 1 both
     * offsets are zero and only the y scale has an effect.
     */
    public static float[] applyScaleTranslate(float[] M, float sx, float sy, float px, float py) {
        Matrix.scaleM(M, 0, sx, sy, 1);
        Matrix.translateM(M, 0, -px * (sx - 1), -py * (sx - 1), 0);
        return M;
    }

    /**
     * Each call returns a new array, so a caller can change it in place without affecting any
     * other caller.
     */
    public static float[] identityMatrix() {
        return new float[]{
                1, 0, 0, 0,
                0, 1, 0, 0,
                0, 0, 1, 0,
                0, 0, 0, 1
        };
    }
}
