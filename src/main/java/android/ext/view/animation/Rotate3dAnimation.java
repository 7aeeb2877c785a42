/*
 * Rotates a view about the X and Y axes with a Camera while fading its alpha, moving each value
 * linearly from its start to its end. initialize resolves the pivot once through resolveSize and
 * creates the Camera, so applyTransformation must not run before it. Each frame, the camera
 * rotation becomes the transformation matrix, which is shifted so the rotation turns about the
 * pivot instead of the top-left corner.
 */
package android.ext.view.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Rotate3dAnimation extends AnimationEx {

  private float  m_fromXDegrees;
  private float  m_toXDegrees;
  private float  m_fromYDegrees;
  private float  m_toYDegrees;

  private float  m_pivotX;
  private int    m_pivotXType;
  private float  m_pivotXValue;

  private float  m_pivotY;
  private int    m_pivotYType;
  private float  m_pivotYValue;

  private float  m_fromAlpha;
  private float  m_toAlpha;

  private Camera m_camera;

  public Rotate3dAnimation(float fromXDegrees, float toXDegrees,
                           float fromYDegrees, float toYDegrees,
                           float fromAlpha, float toAlpha) {
    // The default pivot is the view's centre.
    this(fromXDegrees, toXDegrees, fromYDegrees, toYDegrees, fromAlpha, toAlpha, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
  }

  public Rotate3dAnimation(float fromXDegrees, float toXDegrees,
                           float fromYDegrees, float toYDegrees,
                           float fromAlpha, float toAlpha,
                           float pivotX, float pivotY) {
    // The pivot is given in absolute pixels.
    this(fromXDegrees, toXDegrees, fromYDegrees, toYDegrees, fromAlpha, toAlpha, Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, pivotY);
  }

  public Rotate3dAnimation(float fromXDegrees, float toXDegrees,
                           float fromYDegrees, float toYDegrees,
                           float fromAlpha, float toAlpha,
                           int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
    m_fromXDegrees = fromXDegrees;
    m_toXDegrees = toXDegrees;

    m_fromYDegrees = fromYDegrees;
    m_toYDegrees = toYDegrees;

    m_fromAlpha = fromAlpha;
    m_toAlpha = toAlpha;

    m_pivotXType = pivotXType;
    m_pivotXValue = pivotXValue;
    m_pivotYType = pivotYType;
    m_pivotYValue = pivotYValue;
  }

  @Override
  public void initialize(Rect frame, Rect parentFrame, int screenWidth, int screenHeight) {
    // The pivot is in the view's local coordinates. RELATIVE_TO_SELF 0.5 on a 200-wide frame gives
    // 100.
    m_pivotX = resolveSize(m_pivotXType, m_pivotXValue, frame.left, frame.width(), parentFrame.left, parentFrame.width(), screenWidth);
    m_pivotY = resolveSize(m_pivotYType, m_pivotYValue, frame.top, frame.height(), parentFrame.top, parentFrame.height(), screenHeight);

    m_camera = new Camera();
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    final Camera camera = m_camera;
    // save and restore keep rotations from piling up across frames, because one Camera is reused.
    camera.save();

    // Linear interpolation: from 0 to 90 at time 0.5 gives 45.
    final float xDegrees = m_fromXDegrees + ((m_toXDegrees - m_fromXDegrees) * interpolatedTime);
    camera.rotateX(xDegrees);

    final float yDegrees = m_fromYDegrees + ((m_toYDegrees - m_fromYDegrees) * interpolatedTime);
    camera.rotateY(yDegrees);

    final float alpha = m_fromAlpha + ((m_toAlpha - m_fromAlpha) * interpolatedTime);
    t.setAlpha(alpha);

    final Matrix matrix = t.getMatrix();
    // Overwrites the transformation's matrix with the camera's rotation.
    camera.getMatrix(matrix);

    // preTranslate moves the pivot to the origin before the rotation, and postTranslate moves it
    // back afterwards.
    matrix.preTranslate(-m_pivotX, -m_pivotY);
    matrix.postTranslate(m_pivotX, m_pivotY);

    camera.restore();
  }
}
