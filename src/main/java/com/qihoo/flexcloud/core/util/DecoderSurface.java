package com.qihoo.flexcloud.core.util;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Decoder output surface: frames arrive in an external texture and drawImage draws the latest one
 * over the whole viewport of the current EGL surface. Create it while that EGL context is current.
 */
public class DecoderSurface implements SurfaceTexture.OnFrameAvailableListener {
	private static final String VERTEX = "uniform mat4 uTex;\nattribute vec4 aPos;\nattribute vec4 aCoord;\n"
			+ "varying vec2 vCoord;\nvoid main() {\n  gl_Position = aPos;\n  vCoord = (uTex * aCoord).xy;\n}\n";
	private static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
			+ "precision mediump float;\nvarying vec2 vCoord;\nuniform samplerExternalOES sTex;\n"
			+ "void main() {\n  gl_FragColor = texture2D(sTex, vCoord);\n}\n";
	private static final float[] QUAD = { -1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f };

	private final Object frameLock = new Object();
	private boolean frameAvailable;
	private final SurfaceTexture texture;
	private final Surface surface;
	private final int program;
	private final int textureId;
	private final float[] texMatrix = new float[16];
	private final FloatBuffer quad;

	public DecoderSurface() {
		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		textureId = ids[0];
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
		GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
		GLES20.glLinkProgram(program);
		quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		quad.put(QUAD).position(0);
		texture = new SurfaceTexture(textureId);
		texture.setOnFrameAvailableListener(this);
		surface = new Surface(texture);
	}

	private static int shader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	public Surface getSurface() {
		return surface;
	}

	@Override
	public void onFrameAvailable(SurfaceTexture st) {
		synchronized (frameLock) {
			frameAvailable = true;
			frameLock.notifyAll();
		}
	}

	/** Waits up to 2.5 s for the next decoded frame and latches it into the texture. */
	public void awaitNewImage() {
		synchronized (frameLock) {
			long deadline = System.currentTimeMillis() + 2500;
			while (!frameAvailable) {
				long wait = deadline - System.currentTimeMillis();
				if (wait <= 0) {
					throw new RuntimeException("frame wait timed out");
				}
				try {
					frameLock.wait(wait);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			frameAvailable = false;
		}
		texture.updateTexImage();
	}

	public void drawImage() {
		texture.getTransformMatrix(texMatrix);
		GLES20.glUseProgram(program);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
		int pos = GLES20.glGetAttribLocation(program, "aPos");
		int coord = GLES20.glGetAttribLocation(program, "aCoord");
		quad.position(0);
		GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(pos);
		quad.position(2);
		GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(coord);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTex"), 1, false, texMatrix, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	public void release() {
		surface.release();
		texture.release();
		GLES20.glDeleteProgram(program);
		GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
	}
}
