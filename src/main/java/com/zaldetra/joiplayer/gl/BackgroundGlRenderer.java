/*
 * Draws a full-screen textured quad with OpenGL ES 2.0 at a set alpha under a 4x4 matrix, and can
 * replace the texture's colour with one solid background colour. The constructor fills direct
 * float buffers for the quad. initShaders must then run on a thread with a current GL context to
 * compile and link the program and look up its attribute and uniform locations. Each draw call
 * makes that program current, uploads alpha, colour, flag and matrix, binds the texture on the
 * chosen unit and issues one triangle strip.
 */
package com.zaldetra.joiplayer.gl;

import android.graphics.Color;
import android.opengl.GLES20;
import android.util.Log;

import com.zaldetra.joiplayer.util.MatrixUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

public final class BackgroundGlRenderer {
    private final String tag = "GLBackground";

    private  FloatBuffer vertexBuffer;
    private  FloatBuffer texCoordBuffer;
    private int program;
    private int textureId;
    private int textureUnit;
    private float alpha;
    private float[] transformMatrix;
    private int bgColor;
    private boolean bgColorEnabled;

    private int positionHandle;
    private int texCoordHandle;
    private int matrixHandle;
    private int textureHandle;
    private int alphaHandle;
    private int bgColorHandle;
    private int bgColorEnabledHandle;

    private final  float[] vertexCoords;
    private final  float[] texCoords;
    private final  float[] originalMatrix;
    private  float[] matrix;

    /**
     * Returns the shader handle, or 0 when glCreateShader or compilation fails; a shader that
     * fails to compile is logged with its info log and deleted.
     */
    private int compileShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] value = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, value, 0);
            if (value[0] == 0) {
                Log.e(tag, "Cannot compile shader, type: " + shaderType);
                String status = GLES20.glGetShaderInfoLog(shader);
                Log.e(tag, "Error log: " + status);
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    /**
     * Returns 0 if either shader fails to compile or if linking fails; a program whose link status
     * is not 1 (GL_TRUE) is logged and deleted before 0 is returned.
     */
    private int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        } else {
            int pixelShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
            if (pixelShader == 0) {
                return 0;
            } else {
                int program = GLES20.glCreateProgram();
                if (program != 0) {
                    GLES20.glAttachShader(program, vertexShader);
                    GLES20.glAttachShader(program, pixelShader);
                    GLES20.glLinkProgram(program);
                    int[] value = new int[1];
                    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, value, 0);
                    if (value[0] != 1) {
                        Log.e(tag,  "Could not link program " + GLES20.glGetProgramInfoLog(program));
                        GLES20.glDeleteProgram(program);
                        program = 0;
                    }
                }

                return program;

            }
        }
    }


    private void initBuffers() {
        // Each buffer holds 8 floats (four 2D vertices) at 4 bytes each, so 32 bytes; direct
        // memory in native byte order lets glVertexAttribPointer read the data straight from the
        // client buffer.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(8 * 4);//32
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asFloatBuffer();
        vertexBuffer.put(vertexCoords);
        // Rewinding to 0 makes GL read from the first float rather than from just past the last
        // one written.
        vertexBuffer.position(0);

        byteBuffer = ByteBuffer.allocateDirect(8 * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        texCoordBuffer = byteBuffer.asFloatBuffer();
        texCoordBuffer.put(texCoords);
        texCoordBuffer.position(0);
    }

    /**
     * Feeds both two-component attributes from the client buffers and draws four vertices as a
     * strip, which gives two triangles covering the quad; the attribute arrays are disabled again
     * once the draw is done.
     */
    private void drawVertices() {
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
    }

    private void onBeforeDraw() {
    }

    private void useProgram() {
        GLES20.glUseProgram(program);
    }

    private void uploadUniforms() {
        GLES20.glUniform1f(alphaHandle, alpha);
        float[] color = new float[4];
        // Converts the packed ARGB bgColor into normalized floats, e.g. 0xFF336699 gives (0.2,
        // 0.4, 0.6, 1.0), and the default -1 (0xFFFFFFFF) gives opaque white.
        color[0] = (float) Color.red(bgColor) / 255;
        color[1] = (float) Color.green(bgColor) / 255;
        color[2] = (float) Color.blue(bgColor) / 255;
        color[3] = (float) Color.alpha(bgColor) / 255;
        GLES20.glUniform4f(bgColorHandle, color[0], color[1], color[2], color[3]);
        // The fragment shader declares this as an int uniform and compares it with 1.
        GLES20.glUniform1i(bgColorEnabledHandle, bgColorEnabled ? 1 : 0);
        // The array is read at every draw, so edits made to the array returned by getMatrix take
        // effect on the next frame; GLES 2.0 requires transpose to be false.
        GLES20.glUniformMatrix4fv(matrixHandle, 1, false, this.matrix, 0);
    }

    private void bindTexture() {
        // The active unit GL_TEXTURE0 + textureUnit and the sampler uniform must name the same
        // unit; textureUnit keeps its default 0 because nothing in this class assigns it.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureHandle, textureUnit);
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setTextureId(int id) {
        this.textureId = id;
    }

    public void setBgColorEnabled(boolean enabled) {
        this.bgColorEnabled = enabled;
    }


    public void setBgColor(int color) {
        this.bgColor = color;
    }

    /**
     * Stores the caller's array itself, so later changes the caller makes to it show up in the
     * next draw.
     */
    public void setMatrix( float[] matrix) {
        this.matrix = matrix;
    }

    public BackgroundGlRenderer() {
        // Strip order is top-left, bottom-left, top-right, bottom-right in clip space; the
        // matching texture coordinates put (0,0) at the top-left, so texture row 0 appears at the
        // top of the quad.
        vertexCoords = new float[]{-1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F, -1.0F};
        texCoords = new float[]{0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F, 1.0F};
        float[] identity = MatrixUtils.identityMatrix();
        originalMatrix = identity;
        // The working matrix is a copy of the identity, so writes through setMatrix's array or
        // getMatrix leave originalMatrix unchanged.
        float[] matrixCopy = Arrays.copyOf(this.originalMatrix, 16);
        matrix = matrixCopy;
        alpha = 1.0F;
        // -1 is the ARGB int 0xFFFFFFFF, opaque white; because bgColorEnabled also defaults to
        // true, the quad shows this colour instead of the texture until the flag is turned off.
        bgColor = -1;
        bgColorEnabled = true;
        this.initBuffers();
    }

    /**
     * Calls GL and needs a current context, which is why it is separate from the constructor; it
     * must run before the first draw.
     */
    public final void initShaders() {
        String vShader = "attribute vec4 vPosition;\nattribute vec2 vCoord;\nuniform mat4 vMatrix;\n\nvarying vec2 textureCoordinate;\n\nvoid main(){\n    gl_Position = vMatrix*vPosition;\n    textureCoordinate = vCoord;\n}";
        // Output alpha is always aAlpha; RGB comes from bgColor when bgColorEnabled is 1,
        // otherwise from the sampled texel, whose own alpha is dropped.
        String fShader = "precision mediump float;\nvarying vec2 textureCoordinate;\nuniform sampler2D vTexture;\nuniform vec4 bgColor;\nuniform int bgColorEnabled;\nuniform float aAlpha;\nvoid main() {\n    vec4 color=texture2D( vTexture, textureCoordinate);\n    vec4 c;\n    if(bgColorEnabled==1){\n        c = vec4(bgColor.r,bgColor.g,bgColor.b,aAlpha);\n    }else{\n        c = vec4(color.r,color.g,color.b,aAlpha);\n    }\n    gl_FragColor = c;\n}";

        this.program = this.createProgram(vShader, fShader);
        this.positionHandle = GLES20.glGetAttribLocation(this.program, "vPosition");
        this.texCoordHandle = GLES20.glGetAttribLocation(this.program, "vCoord");
        this.matrixHandle = GLES20.glGetUniformLocation(this.program, "vMatrix");
        this.textureHandle = GLES20.glGetUniformLocation(this.program, "vTexture");
        this.alphaHandle = GLES20.glGetUniformLocation(this.program, "aAlpha");
        this.bgColorHandle = GLES20.glGetUniformLocation(this.program, "bgColor");
        this.bgColorEnabledHandle = GLES20.glGetUniformLocation(this.program, "bgColorEnabled");
    }

    /**
     * Uniforms and the sampler unit can only be set once the program is current, and the draw
     * needs the texture bound, hence this order.
     */
    public void draw() {
        this.onBeforeDraw();
        this.useProgram();
        this.uploadUniforms();
        this.bindTexture();
        this.drawVertices();
    }

    /**
     * Stored and returned only; draw never reads transformMatrix.
     */
    public void setTransformMatrix(float[] transformMatrix) {
        this.transformMatrix = transformMatrix;
    }

    public float[] getTransformMatrix(){
        return this.transformMatrix;
    }

    public float[] getMatrix(){
        return this.matrix;
    }


}
