/*
 * Draws a red cube whose vertices come from the target field of vertexBuffer, turned by the three
 * public angle fields, which can change between frames. onSurfaceCreated sets fixed GL state once.
 * onSurfaceChanged sets the viewport, a 30-degree perspective for the new size and the clear
 * colour. onDrawFrame resets the current matrix, moves the cube 3 units away, applies the
 * rotations, then draws six four-vertex strips, one per face, each with its own normal.
 */
package app.map;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.ui.Dispatcher;

// Renders a red cube rotated by the three angles
public final class CubeRenderer implements GLSurfaceView.Renderer {
    public float angleY;
    public float angleZ;
    public float angleX;
    public Dispatcher vertexBuffer;

    @Override
    public final void onDrawFrame(GL10 gl) {
        gl.glClear(16640);
        gl.glMatrixMode(5888);
        gl.glLoadIdentity();
        gl.glTranslatef(0.0F, 0.0F, -3.0F);
        // Each rotation is about a negative axis, so a positive angle turns the opposite way to a
        // rotation about the positive axis; Y is applied first, then Z, then X.
        gl.glRotatef(angleY, 0.0F, -1.0F, 0.0F);
        gl.glRotatef(angleZ, 0.0F, 0.0F, -1.0F);
        gl.glRotatef(angleX, -1.0F, 0.0F, 0.0F);

        Dispatcher dispatcher = vertexBuffer;
        // getClass() makes a null vertexBuffer throw here, before any vertex state is enabled.
        dispatcher.getClass();
        gl.glEnableClientState(32884);
        // The buffer is tightly packed (stride 0) with three floats per vertex and must hold at
        // least 24 vertices, since the draws below read indices 0 through 23.
        gl.glVertexPointer(3, 5126, 0, (FloatBuffer) dispatcher.target);
        gl.glNormal3f(0.0F, 0.0F, 1.0F);
        // The colour is set once, so every face is red; only the normal changes between faces.
        gl.glColor4f(1.0F, 0.0F, 0.0F, 0.0F);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glNormal3f(0.0F, 0.0F, -1.0F);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 4, 4);
        gl.glNormal3f(-1.0F, 0.0F, 0.0F);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 8, 4);
        gl.glNormal3f(1.0F, 0.0F, 0.0F);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 12, 4);
        gl.glNormal3f(0.0F, 1.0F, 0.0F);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 16, 4);
        gl.glNormal3f(0.0F, -1.0F, 0.0F);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 20, 4);
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(5889);
        gl.glLoadIdentity();
        // Aspect is width over height: a 1080x1920 surface gives 0.5625.
        GLU.gluPerspective(gl, 30.0F, (float) width / (float) height, 0.6F, 50.0F);
        gl.glClearColor(0.1882353F, 0.1882353F, 0.1882353F, 0.0F);
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glEnable(2929);
        gl.glDepthFunc(515);
        gl.glEnable(2896);
        gl.glEnable(16384);
    }
}
