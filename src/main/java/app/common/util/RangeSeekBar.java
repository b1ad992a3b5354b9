package app.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatImageView;

import com.saicmotor.tpms.app.R;

import java.math.BigDecimal;

/**
 * 水平双拖点 SeekBar, 可设置数值类型和上下限
 * Widget that lets users select a minimum and maximum value on a given numerical range.
 * The range value types can be one of Long, Double, Integer, Float, Short, Byte or BigDecimal.
 *
 * @param <T> The Number type of the range values. One of Long, Double, Integer, Float, Short, Byte or BigDecimal.
 */
public class RangeSeekBar<T extends Number> extends AppCompatImageView {

    public static final int HIGHLIGHT_COLOR = Color.parseColor("#FC1B1D");
    private final Bitmap thumbBitmap;
    private final Bitmap thumbPressedBitmap;
    private final float thumbWidth;
    protected final float thumbHalfWidth;
    private final float thumbHalfHeight;
    private final float barHalfHeight;
    private final float margin;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected double normalizedMax;
    protected final T absoluteMinValue, absoluteMaxValue;
    protected final NumberType numberType;
    private final double absoluteMinDouble, absoluteMaxDouble;
    /**
     * 范围变化时通知的监听器
     */
    private OnRangeSeekBarChangeListener<T> listener;
    private float lastTouchX;
    private int touchSlop;
    private boolean notifyWhileDragging;
    private boolean dragging;
    protected int activePointerId;
    protected double normalizedMin;
    protected Thumb pressedThumb;
    protected Thumb lastPressedThumb;
    protected Thumb activeThumb;

    /**
     * 创建新的 SeekBar, 以给定的最小值和最大值定义数值范围.
     *
     * @param absoluteMinValue  The minimum value of the original range bar
     * @param absoluteMaxValue  The maximum value of the original range bar
     * @param context           The context
     */
    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);

        getResources().getDrawable(R.drawable.seekbar_background);
        //得到可拖点
        thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.switch_thumb);
        thumbPressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.switch_thumb);

        //拖点宽度
        thumbWidth = thumbBitmap.getWidth();
        //计算中线
        thumbHalfWidth = 0.5f * thumbWidth;
        //计算中间出来
        thumbHalfHeight = 0.5f * thumbBitmap.getHeight();
        //將bar的高度設為thumb的30%
        barHalfHeight = 0.3f * thumbHalfHeight;
        //左右邊距等於thumbBitmap的寬度
        margin = thumbWidth;

        //最小值
        normalizedMin = 0d;
        //最大值
        normalizedMax = 1d;

        pressedThumb = null;
        lastPressedThumb = null;
        activeThumb = null;
        notifyWhileDragging = true;
        activePointerId = 255; // no active pointer yet
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        absoluteMinDouble = absoluteMinValue.doubleValue();
        absoluteMaxDouble = absoluteMaxValue.doubleValue();
        // The result type comes from the minimum value only, and every selected value is built
        // with that type. An unsupported Number class makes the constructor throw.
        numberType = NumberType.fromNumber(absoluteMinValue);

        // make RangeSeekBar focusable
        setFocusable(true);
        setFocusableInTouchMode(true);
        initTouchSlop();
    }

    /**
     * 当該觸摸的手指抬起時被調用
     * @param event MotionEvent object.
     */
    private final void onPointerUp(MotionEvent event) {
        // Only two pointers are handled. When the active one lifts, tracking moves to whichever of
        // index 0 and 1 it was not, so with three fingers a third pointer is never chosen here.
        final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        final int pointerId = event.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastTouchX = event.getX(newPointerIndex);
            activePointerId = event.getPointerId(newPointerIndex);
        }
    }

    /**
     * 停止父活动捕获触摸事件。每当我们做一个滑动手势时，通常是必要的
     */
    private void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * 初始化触摸事件的最小滑动距离
     */
    private final void initTouchSlop() {
        ViewConfiguration config = ViewConfiguration.get(getContext());
        touchSlop = config.getScaledTouchSlop();
    }

    /**
     * 跟踪列表的值
     * @param event 動作事件
     */
    protected void trackTouch(MotionEvent event) {
        // The index is looked up on every event because pointer indices can shift between events
        // while ids stay stable. A null pressedThumb moves nothing.
        int activePointerIndex = event.findPointerIndex(activePointerId);
        final float x = event.getX(activePointerIndex);

        if (Thumb.MIN.equals(pressedThumb)) {
            setNormalizedMinValue(pixelToNormalized(x));
        } else if (Thumb.MAX.equals(pressedThumb)) {
            setNormalizedMaxValue(pixelToNormalized(x));
        }
    }

    /**
     * 當 seekBar 拖起時調用
     */
    void onDragStart() {
        dragging = true;
    }

    /**
     * 當 seekBar 拖拽釋放時調用
     */
    void onDragStop() {
        dragging = false;
    }

    /**
     * Get the absolute maximum value of the range bar
     * 获取绝对最大值的范围酒吧
     *
     * @return the absolute maximum value of the range bar
     */
    public T getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    /**
     * Get the absolute minimum value of the range bar
     *  獲取范围酒吧的绝对最小值
     * @return the absolute minimum value of the range bar
     */
    public T getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    /**
     * 返回SeekBar上的最大拇指的值
     *
     * @return the currently selected max value
     */
    public T getSelectedMaxValue() {
        return normalizedToValue(normalizedMax);
    }

    /**
     * 返回SeekBar上的最小拇指的值
     *
     * @return the currently selected min value
     */
    public T getSelectedMinValue() {
        return normalizedToValue(normalizedMin);
    }

    /**
     * The bar and the thumbs share a vertical center at a quarter of the view height. With a 40 px
     * thumb, onMeasure gives a height of 80, the center sits at y=20, and the thumb spans 0..40.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //绘制背景横条
        RectF backgroundRect = new RectF(margin, 0.5f * (getHeight() / 2 - barHalfHeight), getWidth() - margin, 0.5f * (getHeight() / 2 + barHalfHeight));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        paint.setAntiAlias(true);
        canvas.drawRect(backgroundRect, paint);


        //根据正常的最小值和正常的最大值绘制选定的范围
        RectF rect = new RectF(margin, 0.5f * (getHeight() / 2 - barHalfHeight), getWidth() - margin, 0.5f * (getHeight() / 2 + barHalfHeight));

        //设置选定的范围在左边
        rect.left = normalizedToPixel(normalizedMin);

        //设置选定的范围在右边
        rect.right = normalizedToPixel(normalizedMax);

        // fill in the color of the selected range
        paint.setColor(HIGHLIGHT_COLOR);

        canvas.drawRect(rect, paint);

        // draw min and max thumbs
        if (activeThumb != null) {
            if (Thumb.MIN.equals(activeThumb)) {
                // 首先画最大的拇指，这样它就在另一个的后面
                drawThumb(normalizedToPixel(normalizedMax), Thumb.MAX.equals(pressedThumb), canvas);
                drawThumb(normalizedToPixel(normalizedMin), Thumb.MIN.equals(pressedThumb), canvas);

            } else if (Thumb.MAX.equals(activeThumb)) {
                // draw the min thumb first, so that it is behind the other one
                drawThumb(normalizedToPixel(normalizedMin), Thumb.MIN.equals(pressedThumb), canvas);
                drawThumb(normalizedToPixel(normalizedMax), Thumb.MAX.equals(pressedThumb), canvas);
            }

        } else {
            drawThumb(normalizedToPixel(normalizedMin), Thumb.MIN.equals(pressedThumb), canvas);
            drawThumb(normalizedToPixel(normalizedMax), Thumb.MAX.equals(pressedThumb), canvas);
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width falls back to 200 px only when the parent sets no constraint. The height is
        // twice the thumb bitmap height and never exceeds a size the parent offers.
        int width = 200;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = thumbBitmap.getHeight() * 2;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    /**
     * The parcel is cast to Bundle, so it must come from onSaveInstanceState. The keys SUPER, MIN
     * and MAX must match in both methods, and restored values are not clamped again.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable parcel) {
        final Bundle bundle = (Bundle) parcel;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        normalizedMin = bundle.getDouble("MIN");
        normalizedMax = bundle.getDouble("MAX");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMin);
        bundle.putDouble("MAX", normalizedMax);
        return bundle;
    }

    /**
     * Returns true for every event it handles, so the view keeps the rest of the gesture. A press
     * that misses both thumbs is passed to the superclass instead.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;

        int pointerIndex;
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {

            // The last pointer in the event becomes the active one.
            case MotionEvent.ACTION_DOWN:
                // Remember where the motion event started
                activePointerId = event.getPointerId(event.getPointerCount() - 1);
                pointerIndex = event.findPointerIndex(activePointerId);
                lastTouchX = event.getX(pointerIndex);
                pressedThumb = thumbAtPosition(lastTouchX);
                // Cleared only after thumbAtPosition has read it. The thumb remembered from the
                // previous release therefore decides this press alone.
                lastPressedThumb = null;

                // Only handle thumb presses.
                if (pressedThumb == null) {
                    return super.onTouchEvent(event);
                }

                setPressed(true);
                invalidate();
                onDragStart();
                trackTouch(event);
                disallowParentIntercept();
                break;

            case MotionEvent.ACTION_MOVE:

                if (pressedThumb == null) {
                    // Thumb not pressed, we have nothing to do.
                    break;
                }

                if (dragging) {
                    // Scroll to follow the motion event
                    final int index = event.getPointerCount() - 1;
                    // This local shadows the field. Movement follows the last pointer in the
                    // event, while the field keeps the id set at down.
                    final int activePointerId = event.getPointerId(index);
                    pointerIndex = event.findPointerIndex(activePointerId);

                    final float x = event.getX(pointerIndex);
                    boolean inThumbMin = isInThumbRange(x, normalizedMin);
                    boolean inThumbMax = isInThumbRange(x, normalizedMax);
                    // When the finger is over both thumbs, the pressed one becomes active so it is
                    // drawn on top.
                    if (inThumbMin && inThumbMax) {
                        activeThumb = pressedThumb;
                    }
                    trackTouch(event);

                } else {
                    // Check if dragged far enough - compare real touch coordinates.
                    pointerIndex = event.findPointerIndex(activePointerId);
                    final float x = event.getX(pointerIndex);
                    // A drag starts only beyond the system touch slop. With a 16 px slop, a move
                    // from 100 to 110 is ignored and a move to 117 starts the drag.
                    if (Math.abs(x - lastTouchX) > touchSlop) {
                        setPressed(true);
                        invalidate();
                        onDragStart();
                        trackTouch(event);
                        disallowParentIntercept();
                    }
                }

                // With notifyWhileDragging on, the listener fires on every move with a pressed
                // thumb, even before the slop is crossed.
                if (notifyWhileDragging && listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Scroll to follow the motion event
                    final int index = event.getPointerCount() - 1;
                    final int activePointerId = event.getPointerId(index);
                    pointerIndex = event.findPointerIndex(activePointerId);

                    final float x = event.getX(pointerIndex);
                    boolean inThumbMin = isInThumbRange(x, normalizedMin);
                    boolean inThumbMax = isInThumbRange(x, normalizedMax);
                    if (inThumbMin && inThumbMax) {
                        // Released over both thumbs, the pressed one is remembered, so the next
                        // press on the overlap picks it again.
                        activeThumb = lastPressedThumb = pressedThumb;
                    }
                    trackTouch(event);
                    onDragStop();
                    setPressed(false);
                } else {
                    // Touch up when we never crossed the touch slop threshold should be interpreted as a tap-seek to that location.
                    onDragStart();
                    trackTouch(event);
                    onDragStop();
                }

                // On release the listener is always called, whatever notifyWhileDragging is, and
                // then onSeekEnd runs.
                pressedThumb = null;
                invalidate();
                if (listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                }
                onSeekEnd();//宣布抬起实例化回调
                break;
            // A new finger takes over tracking from its current x.
            case MotionEvent.ACTION_POINTER_DOWN:
                final int index = event.getPointerCount() - 1;
                lastTouchX = event.getX(index);
                activePointerId = event.getPointerId(index);
                invalidate();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(event);
                invalidate();
                break;

            // Cancel ends a drag without notifying the listener or calling onSeekEnd, and
            // pressedThumb keeps its value.
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    onDragStop();
                    setPressed(false);
                }
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Sets normalized max value to value so that 0 < = value < = 1. The View will get invalidated when calling this method.
     *@param normalized 正规化的值
     * */
    public void setNormalizedMaxValue(double normalized) {
        // The max is clamped into [normalizedMin, 1] so the thumbs never cross. With min 0.4,
        // setting 0.2 gives 0.4 and setting 1.3 gives 1.
        normalizedMax = Math.max(0d, Math.min(1d, Math.max(normalized, normalizedMin)));
        invalidate();
    }

    /**
     * Sets normalized min value to value so that 0 < = value < = 1. The View will get invalidated when calling this method.
     *@param normalized 正规化的值
     * */
    public void setNormalizedMinValue(double normalized) {
        // The min is clamped into [0, normalizedMax], the mirror of the max setter.
        normalizedMin = Math.max(0d, Math.min(1d, Math.min(normalized, normalizedMax)));
        invalidate();
    }

    /**
     * Activate or deactivate live update of the values when dragging
     * 拖拽时激活或停用实时更新值。
     * @param notifyWhileDragging 当为 True 时，监听器将在拖拽时得到更新，否则仅当拖拽停止时
     */
    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    /**
     * Set listener which will be called when the thumb positions are changed.
     * 设置将在滑块位置更改时调用的侦听器。
     *
     * @param listener The listener
     */
    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Set the max value of the SeekBar列表的最大值
     *
     * @param value The new maximum value to set
     */
    public void setSelectedMaxValue(T value) {
        if (0 == (absoluteMaxDouble - absoluteMinDouble)) {
            // prevent division by zero
            setNormalizedMaxValue(1d);
        } else {
            setNormalizedMaxValue(normalize(value));
        }
    }

    /**
     * Set the min value of the SeekBar列表的最小值
     *
     * @param value The new minimum value to set
     */
    public void setSelectedMinValue(T value) {
        if (0 == (absoluteMaxDouble - absoluteMinDouble)) {
            // prevent division by zero
            setNormalizedMinValue(0d);
        } else {
            setNormalizedMinValue(normalize(value));
        }
    }

    /**
     * Notified when the selected range changes.
     *
     * @param <T> the Number type of the range this listener listens to, may be Long, Double, Integer, Float, Short, Byte or BigDecimal.
     */
    public static interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    /**
     * Decides which (if any) thumb is touched by the given x-coordinate.
     * 决定哪一个（如有）拇指被给定的x坐标接触
     * @param x The x-coordinate of a touch event in screen space.
     * @return The pressed thumb or null if none has been touched
     */
    private Thumb thumbAtPosition(float x) {
        boolean inThumbMin = isInThumbRange(x, normalizedMin);
        boolean inThumbMax = isInThumbRange(x, normalizedMax);
        if (inThumbMin && inThumbMax) {
            // both thumbs overlap: prefer the one pressed last
            if (lastPressedThumb != null) {
                return lastPressedThumb;
            }
            // With no remembered thumb, a touch on the right half picks MIN and one on the left
            // half picks MAX. Thumbs stacked at 1 can then be pulled left, and thumbs stacked at 0
            // pulled right, since each thumb is clamped by the other.
            return ((x / (float) getWidth()) > 0.5f ? Thumb.MIN : Thumb.MAX);
        } else if (inThumbMin) {
            return Thumb.MIN;
        } else if (inThumbMax) {
            return Thumb.MAX;
        }
        return null;
    }

    /**
     * SeekBar拖拽滑块选择
     */
    protected static enum Thumb {
        MIN, MAX
    }

    /**
     * Draws the "normal" resp. "pressed" thumb image on specified x-coordinate.
     *
     * @param screenCoord The x-coordinate
     * @param pressed     Is the thumb currently in "pressed" state?
     * @param canvas      The canvas to draw upon
     */
    private void drawThumb(float screenCoord, boolean pressed, Canvas canvas) {
        // The thumb is centered horizontally on screenCoord and vertically on a quarter of the
        // view height.
        canvas.drawBitmap(pressed ? thumbPressedBitmap : thumbBitmap, screenCoord - thumbHalfWidth, (0.5f * getHeight()) / 2 - thumbHalfHeight, paint);
    }

    /**
     * 如果滑块的屏幕坐标接近被触摸的x坐标，则返回true。
     *
     * @param touchX               触摸的屏幕x坐标
     * @param normalizedThumbValue 滑块的正规化值
     */
    private boolean isInThumbRange(float touchX, double normalizedThumbValue) {
        //如果触摸的x与滑块屏幕坐标的差值不大于滑块的半宽，则返回true
        return Math.abs(touchX - normalizedToPixel(normalizedThumbValue)) <= thumbHalfWidth;
    }

    /**
     * SeekBar列表归一值, 根据绝对值的上限和下限
     * Converts a normalized value to a Number object in the value space between absolute minimum and maximum.
     * 将规范化的值转换为绝对最小值和最大值之间的值空间中的数字对象。
     */
    @SuppressWarnings("unchecked")
    protected T normalizedToValue(double normalized) {
        // Rounded to two decimals, so a set value of 7 on 0..10 (7.000000000000001 here) reads back
        // as 7. Integral types then drop the fraction: a normalized 0.21 gives 2.1 and so 2.
        double v = absoluteMinDouble + normalized * (absoluteMaxDouble - absoluteMinDouble);
        return (T) numberType.toNumber(Math.round(v * 100) / 100d);
    }

    /**
     * 将值转换为正则化的值
     * Converts a value to a normalized value.
     * 将值转换为规范化的值。
     *
     * @param value 要转换的值 [The value to normalize]
     * @return The normalized value.
     */
    protected double normalize(T value) {
        // An empty absolute range yields 0 instead of dividing by zero. Values outside the
        // absolute range give results below 0 or above 1, which the setters clamp.
        return (0 == (absoluteMaxDouble - absoluteMinDouble)) ?
                0d :
                (value.doubleValue() - absoluteMinDouble) / (absoluteMaxDouble - absoluteMinDouble);
    }

    /**
     * 将正规化的值转换为屏幕x坐标
     * Converts a normalized value into screen space.
     *
     * @param normalizedCoord The normalized value
     * @return The converted value in screen space
     */
    protected float normalizedToPixel(double normalizedCoord) {
        // With width 300 and margin 30 (one thumb width), 0 maps to 30, 0.5 to 150 and 1 to 270.
        // Thumb centers therefore stay a full thumb width inside each edge.
        return (float) (margin + normalizedCoord * (getWidth() - 2 * margin));
    }

    /**
     * Converts screen space x-coordinates into normalized values.
     *
     * @param screenCoord The x-coordinate in screen space
     * @return The normalized value
     * */
    protected double pixelToNormalized(float screenCoord) {
        int width = getWidth();
        // A view no wider than both margins, including width 0 before layout, maps every touch to
        // 0 instead of dividing by zero or a negative span. Other results are clamped to [0, 1].
        if (width <= 2 * margin) {
            return 0d;
        } else {
            double result = (screenCoord - margin) / (width - 2 * margin);
            return Math.min(1d, Math.max(0d, result));
        }
    }

    /**
     * 当 SeekBar 的滑块被释放时调用, 子类可重写
     */
    protected void onSeekEnd() {
    }

    /**
     * Utility enumeration used to convert between Numbers and doubles.
     */
    protected static enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        /**
         * A null value fails every instanceof and then throws NullPointerException at getClass.
         * Other Number classes throw IllegalArgumentException.
         */
        public static <E extends Number> NumberType fromNumber(E value) {
            if (value instanceof Long) {
                return LONG;
            }
            if (value instanceof Double) {
                return DOUBLE;
            }
            if (value instanceof Integer) {
                return INTEGER;
            }
            if (value instanceof Float) {
                return FLOAT;
            }
            if (value instanceof Short) {
                return SHORT;
            }
            if (value instanceof Byte) {
                return BYTE;
            }
            if (value instanceof BigDecimal) {
                return BIG_DECIMAL;
            }
            throw new IllegalArgumentException("Number class '" + value.getClass().getName() + "' is not supported");
        }

        /**
         * Integral casts truncate toward zero and wrap on overflow, so BYTE turns 200.0 into -56.
         * BigDecimal takes the exact binary value of the double.
         */
        public Number toNumber(double value) {
            switch (this) {
                case LONG:
                    return new Long((long) value);
                case DOUBLE:
                    return value;
                case INTEGER:
                    return new Integer((int) value);
                case FLOAT:
                    return new Float(value);
                case SHORT:
                    return new Short((short) value);
                case BYTE:
                    return new Byte((byte) value);
                case BIG_DECIMAL:
                    return new BigDecimal(value);


            }
            // Reached only if a constant is added to the enum without a matching case.
            throw new InstantiationError("can't convert " + this + " to a Number object");
        }
    }
}
