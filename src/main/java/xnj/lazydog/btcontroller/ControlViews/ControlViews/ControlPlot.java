/*
 * Plots up to six linked channels as scrolling waveforms, with the newest frame at the left edge.
 * onRxData appends each linked value to a circular buffer of BUFFER_SIZE frames and advances the
 * frame counter time; draw renders axes, ticks, waves and measuring rulers from that buffer. The
 * visible window is options.threshold frames ending at time_offset, spanning options.off_value to
 * options.on_value vertically. pressed snapshots these, dragged pans them or moves a ruler, zoomed
 * rescales them, and released clamps the result. A click toggles an overlay with channel labels
 * and a four-button toolbar: follow/pause, screenshot and two rulers.
 */
package xnj.lazydog.btcontroller.ControlViews.ControlViews;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.util.Date;

import xnj.lazydog.btcontroller.ControlViews.ControlView;
import xnj.lazydog.btcontroller.ControlViews.Value;
import xnj.lazydog.btcontroller.ControlViews.ViewOptions;
import xnj.lazydog.btcontroller.MyViews.IDBitmap;
import xnj.lazydog.btcontroller.R;

public class ControlPlot extends ControlElement {
	private static final String TAG = "ControlPlot";

	public ControlPlot(ViewOptions options) {
		super(options);
		label_p = new Paint();
		label_p.setAntiAlias(true);
		// Formats with at most two fraction digits; it is shared by tick labels, ruler readouts,
		// the settings field and index2Time.
		decimalFormat = new DecimalFormat("##.##");
		// Icons are decoded at full size here; onSizeChanged makes the scaled copies that
		// drawToolBar draws, in the same order as the toolClicked indices 0 to 3.
		tools[0] = BitmapFactory.decodeResource(ControlView.resources, R.drawable.toy_play);
		tools[1] = BitmapFactory.decodeResource(ControlView.resources, R.drawable.toy_shotcut);
		tools[2] = BitmapFactory.decodeResource(ControlView.resources, R.drawable.toy_left);
		tools[3] = BitmapFactory.decodeResource(ControlView.resources, R.drawable.toy_right);
		// Converts the stored frame period into secPerData, which the time axis and the ruler span
		// use to turn frame counts into seconds.
		setMsPerData(options.ms_per_data);
		settingsAfterLink = false;
	}

	/**
	 * Set by clicked. draw eases menu_anim toward 1 or 0 from it, and labels, toolbar and tick
	 * numbers only show while menu_anim is above a small threshold.
	 */
	boolean menu_showing = false;
	/**
	 * While true, onRxData pins time_offset to time so the window shows the newest frames. Panning
	 * back more than one frame, or the first toolbar button, clears it.
	 */
	boolean data_following = true;
	/**
	 * Only onRxData reads this; when false, incoming frames are neither stored nor counted.
	 */
	boolean
	data_recording = true; // 保存波形到缓冲区

	Bitmap[] tools = new Bitmap[4];
	Bitmap[] scaled_tools = new Bitmap[4];

	/**
	 * One ARGB colour per channel index, used for both the wave and its label dot.
	 */
	int[] colors = new int[]{
			0xffff5436, 0xfffff445, 0xff56ff62, 0xff56e1ff, 0xff5275ff, 0xffff56f5
	};

	/**
	 * Frames kept per channel. The pan and zoom limits keep the oldest visible frame within the
	 * last BUFFER_SIZE frames.
	 */
	int BUFFER_SIZE = 10000;
	/**
	 * Indexed [channel][frame % BUFFER_SIZE]; a channel that is not linked keeps whatever it last
	 * held.
	 */
	float[][] wave_buffer = new float[6][BUFFER_SIZE];

	/**
	 * Also the next slot to write, so the latest sample sits at (time - 1) % BUFFER_SIZE.
	 */
	int time = 0; // 记录当前数据帧
	float time_offset_d; // 记录波形偏移动画
	/**
	 * Frame index drawn at the left edge of the plot; it is a float so drags can place it between
	 * frames.
	 */
	float time_offset = 0; // 记录波形偏移
	float offset_dt;

	@Override
	public void showSettingsDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(R.layout.toy_settings_plot_time_unit, null);
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		// A transparent window background leaves only the inflated layout's own background
		// visible.
		if (dialog.getWindow() != null)
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		final EditText on_edit = (EditText) view.findViewById(R.id.on_edit);
		Button button = (Button) view.findViewById(R.id.button);
		// A non-positive period is replaced by 10 ms, stored in options, before it is shown.
		if (options.ms_per_data <= 0) options.ms_per_data = 10;
		String text = decimalFormat.format(options.ms_per_data);
		on_edit.setText(text);
		on_edit.setSelection(text.length());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Value value = getNumber(on_edit.getText().toString());
				// A Value of type 0 from getNumber is rejected: the field is refilled with 10 and
				// the dialog stays open.
				if (value.type == 0) {
					on_edit.setText("10");
					on_edit.setSelection(2);
				} else {
					// The time axis and rulers follow the new period at once.
					options.ms_per_data = value.getFloat();
					setMsPerData(options.ms_per_data);
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}

	//更好的划分格式
	float getRegulatedSegmentDiv(int num, float top, float bottom) {
		// Guards against division by zero; a zero range, from equal bounds or a zero frame
		// period, would make div 0 and the first while loop never end.
		if (num <= 0) num = 1;
		float div = (top - bottom) / num;
		if (div <= 0) return 1;
		// Picks the 1-2-5 step nearest to range/num. Example: range 100 with num 8 gives 12.5,
		// scaled to 1.25 with r = 10; the distances |1.25/k - 1| are 0.25, 0.375, 0.75 and 0.875,
		// so k = 1 and the step is 10.
		float[] k = new float[]{1, 2, 5, 10};
		float[] p = new float[4];
		float r = 1;
		// These loops scale div into [1, 10] and keep the power of ten in r, so only the mantissa
		// is matched against k.
		while (div < 1) {
			div *= 10;
			r *= 0.1f;
		}
		while (div > 10) {
			div *= 0.1f;
			r *= 10;
		}
		int index = 0;
		float min = 100;
		for (int i = 0; i < p.length; i++) {
			p[i] = Math.abs(div / k[i] - 1);
			if (p[i] < min) {
				min = p[i];
				index = i;
			}
		}
		return r * k[index];
	}

	final int MIN_SEGMENT = 4; // 最小分段
	final int MAX_SEGMENT = 12; // 最大分段

	//计算刻度值
	float[] getTeethValues(float length, float size, float min, float max) {
		if (max < min) {
			Log.e(TAG, "topValue should not be littler than bottomValue");
			return new float[0];
		}
		// The target tick count is the axis length divided by the wanted spacing, held between
		// MIN_SEGMENT and MAX_SEGMENT.
		int num = (int) (length / size);
		if(num < MIN_SEGMENT) num = MIN_SEGMENT; //控制最多,最小分段
		if(num > MAX_SEGMENT) num = MAX_SEGMENT;
		float segDiv = getRegulatedSegmentDiv(num, max, min);
		// start and end are the step indices of the bounds, and one is subtracted for non-positive
		// values; ticks run from step start+1 to step end. Example: min 0, max 100, length 40,
		// size 8 gives num 5, step 20, start -1, end 5 and ticks 0, 20, 40, 60, 80, 100.
		int start = (int) (min > 0 ? min / segDiv : min / segDiv - 1);
		int end = (int) (max > 0 ? max / segDiv : max / segDiv - 1);
		float[] teeth;
		// When both bounds map to the same step index the array is empty and the axis gets no
		// ticks.
		if (end > start) {
			teeth = new float[end - start];
			for (int i = 0; i < teeth.length; i++) {
				teeth[i] = segDiv * (start + 1 + i);
			}
			return teeth;
		} else {
			teeth = new float[0];
			return teeth;
		}
	}

	float[] time_teeth, value_teeth; //记录刻度值

	float w_half, h_half;
	float w_range, h_range;

	float teeth_min;
	final float TEETH_RATIO = 0.012f;
	final float TEETH_MIN_MM = 0.6f;
	final float TEETH_NUMBER_RATIO = 1.5f;
	float teeth_pix;
	float teeth_width_pix;
	float teeth_pos;
	float teeth_number_offset_pix;
	float teeth_number_pix;

	/**
	 * Maps a frame index to x. time_offset_d lands on the vertical axis at teeth_pix - w_half, and
	 * each older frame moves right by w_range / threshold pixels, so time_offset_d - threshold
	 * reaches w_half.
	 */
	float time2pix(float t) {
		return teeth_pix - w_half + (time_offset_d - t) / options.threshold * w_range;
	}

	/**
	 * Maps a value to y. off_value sits on the time axis at h_half - teeth_pix and on_value at the
	 * top edge -h_half; values beyond that fall outside the clip.
	 */
	float value2pix(float v) {
		return h_half - teeth_pix - h_range * (v - options.off_value) / (options.on_value - options.off_value);
	}

	float ratio2time(float pix) {
		return time_offset_d - options.threshold * pix;
	}

	float ratio2value(float pix) {
		return options.on_value - (options.on_value - options.off_value) * pix;
	}

	String number;
	String number2;
	float number_mm1, number_mm2;

	float menu_anim = 0;

	void drawTeeth(Canvas canvas) {
		p.setColor(Color.WHITE);
		// Both axes target one tick per 8 units of options.h and options.w. Time ticks are
		// computed in seconds from startTimeSecond to timeSecond, then multiplied by perSecond
		// back into frames for time2pix.
		value_teeth = getTeethValues(options.h, 8, options.off_value, options.on_value);
		float perSecond = (1 / this.secPerData);
		float timeSecond = this.secPerData * this.time_offset_d;
		float startTimeSecond = ((this.time_offset_d - options.threshold) * this.secPerData);
		number = decimalFormat.format(timeSecond);
		number2 = decimalFormat.format(startTimeSecond);
		number_mm1 = number.length() * ControlView.pix2MM(teeth_number_pix);
		number_mm2 = number2.length() * ControlView.pix2MM(teeth_number_pix);
		if (number_mm2 > number_mm1) number_mm1 = number_mm2;
		number_mm1 = 8;
		time_teeth = getTeethValues(options.w, number_mm1, startTimeSecond, timeSecond); // 刻度
		p.setStrokeWidth(teeth_width_pix); // 坐标轴
		// The axes sit teeth_pix in from the left and bottom edges, leaving that strip for the
		// tick marks.
		canvas.drawLine(
				teeth_pix - w_half, -h_half,
				teeth_pix - w_half, h_half - teeth_pix,
				p); // 纵轴
		canvas.drawLine(
				teeth_pix - w_half, h_half - teeth_pix,
				w_half, h_half - teeth_pix,
				p); // 横轴
		for (int i = 0; i < value_teeth.length; i++) { // 纵轴刻度线
			teeth_pos = value2pix(value_teeth[i]);
			canvas.drawLine(-w_half, teeth_pos, -w_half + teeth_pix, teeth_pos, p);
		}
		for (int i = 0; i < time_teeth.length; i++) { // 横轴
			teeth_pos = time2pix(time_teeth[i] * perSecond);
			canvas.drawLine(teeth_pos, h_half - teeth_pix, teeth_pos, h_half, p);
		}
		// Tick numbers appear only with the menu. teeth_text_anim slides them in from four text
		// heights away as menu_anim rises to 1.
		if (menu_anim > 0.05f) {
			teeth_text_anim = (1 - menu_anim) * teeth_number_pix * 4; // 渐显动画
			if(Math.abs(teeth_number_pix - teeth_text_size) > 5) { // 自适应文字大小,避免textsize频繁变动
				teeth_text_size = (int) teeth_number_pix;
				p.setTextSize(teeth_text_size);
			}
			p.setTextAlign(Paint.Align.LEFT);
			for (int i = 0; i < value_teeth.length; i++) { // 纵轴刻度值
				teeth_pos = value2pix(value_teeth[i]);
				// Each number fades near the plot's top or bottom edge: alpha grows by half per
				// text height of distance, capped at 1, then is scaled by menu_anim. Example: one
				// text height from the edge gives 0.5.
				if (teeth_pos > 0) {
					teeth_item_alpha = Math.abs(teeth_pos - h_half + teeth_pix) / (teeth_number_pix) * teeth_item_k;
				} else {
					teeth_item_alpha = Math.abs(teeth_pos + h_half) / (teeth_number_pix) * teeth_item_k;
				}
				if(teeth_item_alpha > 1) teeth_item_alpha = 1;
				p.setARGB((int) (menu_anim * 255 * teeth_item_alpha), 255, 255, 255);
				number = decimalFormat.format(value_teeth[i]);
				canvas.drawText(number,
						teeth_pix - w_half + teeth_number_offset_pix - teeth_text_anim,
						teeth_pos + teeth_number_offset_pix, p
				);
			}
			p.setTextAlign(Paint.Align.CENTER);
			for (int i = 0; i < time_teeth.length; i++) { // 横轴
				teeth_pos = time2pix(time_teeth[i] * perSecond);
				// The same fade applies to time labels, measured from the right edge or from the
				// vertical axis.
				if (teeth_pos > 0) {
					teeth_item_alpha = Math.abs(teeth_pos - w_half) / (teeth_number_pix) * teeth_item_k;
				} else {
					teeth_item_alpha = Math.abs(teeth_pos + w_half - teeth_pix) / (teeth_number_pix) * teeth_item_k;
				}
				if(teeth_item_alpha > 1) teeth_item_alpha = 1;
				p.setARGB((int) (menu_anim * 255 * teeth_item_alpha), 255, 255, 255);
				number = decimalFormat.format(time_teeth[i]);
				canvas.drawText(number,
						teeth_pos,
						-teeth_pix + h_half - teeth_number_offset_pix + teeth_text_anim,
						p);
			}
		}
	}

	float teeth_text_anim; //刻度动画
	float teeth_text_size;
	float teeth_item_alpha; //刻度alpha
	float teeth_item_k = 0.5f;

	float LINE_DIV_MM = 0.3f; //每段折线的宽度(毫米)
	float node_num; //节点数
	float node_data_volume; //每个节点的数据量

	float[] extractWave(int index, float t_start, float t_end, float delta_t) {
		// points_num samples span t_start to t_end at delta_t frames apart. Example: a 500-frame
		// window with delta_t 3.797 gives (int)131.7 + 1 = 132 points, spaced w_range / points_num
		// pixels.
		int points_num = ((int) ((t_end - t_start) / delta_t) + 1); //点的个数
		int point_pos_num = points_num * 2;
		int line_pos_num = points_num * 4;
		int line_pos_len = line_pos_num - 4;
		float delta_x = w_range / points_num; //点的距离
		// Sampling starts just right of the vertical axis with the newest time t_end and walks
		// right while t_end decreases, matching time2pix.
		float drawx = (teeth_pix - w_half + teeth_width_pix);
		float seek;
		float[] pos = new float[point_pos_num];
		for (int i = 0; i < pos.length; i += 2) {
			int seek_i = (int) t_end;
			// Interpolates between slots seek_i - 1 and seek_i, giving weight seek to the later
			// one. At an integer t the value is exactly slot t - 1, so t_end == time reads the
			// newest sample. Example: t 10.3 gives 0.3·buf[10] + 0.7·buf[9].
			seek = (float) t_end - seek_i;
			// Negative times truncate toward zero and give a negative fraction, which is clamped
			// to 0; negative slots wrap to the buffer's end.
			if (seek < 0) seek = 0;
			int pos1 = seek_i % BUFFER_SIZE;
			if (pos1 < 0) pos1 += BUFFER_SIZE;
			int pos0 = pos1 - 1;
			if (pos0 < 0) pos0 += BUFFER_SIZE;
			pos[i] = drawx; //x坐标
			pos[i + 1] = (value2pix(wave_buffer[index][pos1] * seek + wave_buffer[index][pos0] * (1 - seek))); //y坐标
			drawx += delta_x;
			t_end -= delta_t;
		} //每条线段: 起点x,y, 终点x,y
		float[] pos_draw = new float[line_pos_num];
		// Consecutive points become segments, with segment k running from point k to point k+1,
		// four floats each as Canvas.drawLines expects.
		for (int i = 0, j = 0; i < line_pos_len; j += 2) {
			pos_draw[i++] = pos[j];
			pos_draw[i++] = pos[j + 1];
			pos_draw[i++] = pos[j + 2];
			pos_draw[i++] = pos[j + 3];
		}
		return pos_draw;
	}

	float[][] waves = new float[6][];

	public void drawWaves(Canvas canvas) {
		// The node count is options.w scaled by the share of width right of the axis, divided by
		// LINE_DIV_MM. Example: w 40, w_pix 800, teeth_pix 10 gives 40·790/240 ≈ 131.7 nodes, so a
		// 500-frame window has about 3.8 frames between nodes.
		node_num = (options.w * (w_pix - teeth_pix)) * 1.0f / (w_pix * LINE_DIV_MM);
		node_data_volume = options.threshold * 1.0f / node_num;
		p.setStrokeWidth(teeth_width_pix * 0.6f);
		for (int n = 0; n < 6; n++) {
			p.setColor(colors[n]);
			// Only linked channels are drawn; waves[n] keeps the last extracted polyline of each.
			if (linkedValues[n] != null) {
				waves[n] = extractWave(n, time_offset_d - options.threshold, time_offset_d, node_data_volume); //画点的数量,波形通道
				canvas.drawLines(waves[n], p);
			}
		}
	}

	float label_width; //标签用尺寸
	float label_height;
	float label_x;
	float label_y;
	float LABEL_WIDTH_RATIO = 0.2f;
	float LABEL_Y_RATIO = -0.4f;
	float LABEL_X_RATIO = -0.33f;

	float toolbar_width;
	float toolbar_height;
	float toolbar_x;
	float toolbar_y;
	float toolbar_bmp_pix;
	float toolbar_bmp_pix_half;
	float h_bmp_pix;

	float TOOLBAR_WIDTH_RATIO = 0.15f;
	float TOOL_BMP_RATIO = 0.12f;
	float TOOLBAR_HEIGHT_RATIO = 0.8f;

	@Override
	public void onSizeChanged() {
		// Layout is centred on the element: rectF spans ±w_pix/2 by ±h_pix/2, and draw and
		// getPicture both paint in these centred coordinates.
		rectF.right = w_pix * 0.5f;
		rectF.left = -rectF.right;
		rectF.bottom = h_pix * 0.5f;
		rectF.top = -rectF.bottom;
		w_half = w_pix * 0.5f;
		h_half = h_pix * 0.5f;
		// Axis size scales with the element but never drops below TEETH_MIN_MM. Example: 800 by
		// 400 pixels gives 14.4 px, a stroke of 4.32 px and tick text of 21.6 px, unless the
		// minimum is larger.
		teeth_pix = (w_pix + h_pix) * TEETH_RATIO; // 坐标尺寸
		teeth_min = ControlView.mm2Pix(TEETH_MIN_MM); //最小尺寸(单位毫米)
		if(teeth_pix < teeth_min) teeth_pix = teeth_min; // 最小坐标尺寸
		teeth_width_pix = teeth_pix * 0.3f;
		teeth_number_pix = teeth_pix * TEETH_NUMBER_RATIO;
		teeth_number_offset_pix = teeth_number_pix * 0.366f;
		w_range = w_pix - teeth_pix;
		h_range = h_pix - teeth_pix;
		label_width = w_pix * LABEL_WIDTH_RATIO;
		label_x = w_pix * LABEL_X_RATIO;
		label_height = teeth_number_pix * 1.2f;
		label_y = -h_half + label_height * 0.25f;
		toolbar_width = w_pix * TOOLBAR_WIDTH_RATIO;
		toolbar_height = h_pix * TOOLBAR_HEIGHT_RATIO;
		toolbar_x = w_half - toolbar_width;
		toolbar_y = -toolbar_height * 0.5f;
		// Icon size is the smaller of 12% of width and 18% of height (800 by 400: min(96, 72) = 72
		// px). That stays under the 20% of height each quarter of the 80%-high toolbar gets.
		toolbar_bmp_pix = w_pix * TOOL_BMP_RATIO;
		h_bmp_pix = h_pix * 0.18f;
		if (toolbar_bmp_pix > h_bmp_pix) toolbar_bmp_pix = h_bmp_pix;
		toolbar_bmp_pix_half = toolbar_bmp_pix * 0.5f;
		for (int i = 0; i < 4; i++) {
			scaled_tools[i] = Bitmap.createScaledBitmap(tools[i],
					(int) toolbar_bmp_pix, (int) toolbar_bmp_pix, true);
		}
	}

	Paint label_p;

	RectF label_rect = new RectF();
	RectF toolbar_rect = new RectF();

	void drawLabels(Canvas canvas, boolean drawRect) {
		int anim = (int) (menu_anim * 255);
		canvas.save();
		float k = 3;
		// The panel slides with the menu by 3·label_height·(menu_anim - 0.9): 2.7 label heights up
		// when hidden and 0.3 down when fully shown.
		canvas.translate(0, label_height * k * (menu_anim - 0.9f));
		if (drawRect) {
			p.setColor(Color.WHITE);
			p.setAlpha(anim);
			// label_rect is updated only here, when drawRect is true, and isOnLabels hit-tests it
			// without the slide offset. It spans 3.15 label widths and two rows.
			label_rect.left = label_x - 0.15f * label_width;
			label_rect.top = -h_half;
			label_rect.right = label_x + label_width * k;
			label_rect.bottom = label_y + label_height * (0.8f + k / 2);
			canvas.drawRoundRect(label_rect, teeth_pix, teeth_pix, p);
		}
		int pos = 0;
		for (int i = 0; i < 6; i++) {
			if (linkedValues[i] != null) {
				// Linked channels take consecutive cells, three per row, so unlinked ones leave no
				// gaps; each cell is clipped so long names cannot spill into the next.
				int x = pos % 3;
				int y = pos / 3;
				canvas.save();
				label_p.setTextSize(label_height * 0.7f);
				label_p.setColor(colors[i]);
				label_p.setAlpha(anim);
				label_p.setTextAlign(Paint.Align.LEFT);
				canvas.clipRect(label_x + x * label_width,
						label_y + y * label_height,
						label_x + (x + 1) * label_width,
						label_y + (y + 1) * label_height);
				canvas.drawCircle(label_x + x * label_width + label_height * 0.5f,
						label_y + (y + 0.5f) * label_height,
						label_height * 0.33f, label_p
				);
				label_p.setColor(Color.DKGRAY);
				label_p.setAlpha(anim);
				canvas.drawText(
						valuesName[i],
						label_x + x * label_width + label_height,
						label_y + (y + 0.8f) * label_height,
						label_p
				);
				canvas.restore();
				pos++;
			}
		}
		canvas.restore();
	}

	float[] tool_scales = new float[]{1, 1, 1, 1}; //初始状态
	float[] tool_scales_d = new float[]{1, 1, 1, 1};
	float scale_dt;

	void drawToolBar(Canvas canvas) {
		for (int i = 0; i < 4; i++) {
			// Each icon's drawn scale eases a fifth of the way to its target per frame and snaps
			// within 0.01, producing the press bounce set up by isOnTools.
			scale_dt = tool_scales[i] - tool_scales_d[i];
			if (Math.abs(scale_dt) > 0.01f) {
				tool_scales_d[i] += scale_dt * 0.2f;
			} else {
				tool_scales_d[i] = tool_scales[i];
			}
		}
		canvas.save();
		// Slides the bar in from the right: it is offset 0.9 widths when hidden and -0.1 widths
		// when fully shown.
		canvas.translate(toolbar_width * (0.9f - menu_anim), 0);
		int anim = (int) (menu_anim * 255);
		toolbar_rect.left = toolbar_x;
		toolbar_rect.top = toolbar_y;
		toolbar_rect.right = w_half;
		toolbar_rect.bottom = toolbar_rect.top + toolbar_height;
		p.setColor(Color.WHITE);
		p.setAlpha(anim);
		canvas.drawRoundRect(toolbar_rect, teeth_pix, teeth_pix, p);
		// Icon i is centred in the i-th quarter of the bar's height, the same quarters isOnTools
		// maps touches to.
		bmp_x = (toolbar_rect.left + toolbar_rect.right) * 0.5f;
		bmp_height = toolbar_height * 0.25f;
		bmp_y = toolbar_y + bmp_height * 0.5f;
		for (int i = 0; i < 4; i++) {
			if (scaled_tools[i] != null) {
				canvas.save();
				canvas.translate(bmp_x, bmp_y + bmp_height * i);
				canvas.scale(tool_scales_d[i], tool_scales_d[i]); //点击后的缩放动画
				canvas.drawBitmap(scaled_tools[i], -toolbar_bmp_pix_half, -toolbar_bmp_pix_half, p);
				canvas.restore();
			}
		}
		canvas.restore();
	}

	float bmp_x, bmp_y, bmp_height;

	RectF time_rect = new RectF(); // 时间背景长方形

	float ruler_x_pix;

	float[] ruler_x_ratio = new float[2]; //尺子位置
	float[] ruler_x_ratio_f = new float[2]; //位置计算旧值
	boolean[] ruler_pressed = new boolean[2]; //尺子状态
	float ruler_drag_ratio = 0.09f; //尺子拖动感应区域
	boolean[] ruler_visible = new boolean[2]; //尺子可见度
	float[] ruler_alpha = new float[2];

	void drawRuler(Canvas canvas) {
		for (int i = 0; i < 2; i++) {
			// Each ruler fades in or out by 35% of the remaining distance per frame; below alpha 5
			// it is skipped entirely.
			if (ruler_visible[i]) {
				ruler_alpha[i] += (255 - ruler_alpha[i]) * 0.35f;
			} else {
				ruler_alpha[i] += -ruler_alpha[i] * 0.35f;
			}
			if (ruler_alpha[i] > 253) ruler_alpha[i] = 255;
			if (ruler_alpha[i] < 5) {
				ruler_alpha[i] = 0;
				continue;
			}
			p.setColor(Color.DKGRAY);
			// Ruler position is a fraction of the plot width, 0 at the left (newest) and 1 at the
			// right.
			ruler_x_pix = teeth_pix + w_range * (ruler_x_ratio[i] - 0.5f);
			p.setAlpha((int) (ruler_alpha[i]));
			canvas.drawLine(
					ruler_x_pix, -h_half,
					ruler_x_pix, h_half - teeth_pix - teeth_pix, p);
			p.setColor(Color.WHITE);
			p.setAlpha((int) (ruler_alpha[i]));
			canvas.drawCircle(ruler_x_pix, h_half - teeth_pix, teeth_pix, p);
			p.setColor(0xff2ea7e0);
			p.setAlpha((int) (ruler_alpha[i]));
			canvas.drawCircle(ruler_x_pix, h_half - teeth_pix, teeth_pix * 0.7f, p);
			// The frame under the ruler is time_offset_d - threshold·ratio, clamped to 0, read
			// with the same interpolation as extractWave. Each linked channel's value is printed
			// at its own height.
			float time = time_offset_d - options.threshold * ruler_x_ratio[i];
			if (time < 0) time = 0;
			int pos1 = (int) time;
			float seek = time - (int) pos1;
			pos1 = pos1 % BUFFER_SIZE;
			if (pos1 < 0) pos1 = -1;
			int pos0 = pos1 - 1;
			if (pos0 < 0) pos0 += BUFFER_SIZE;
			p.setTextAlign(Paint.Align.LEFT);
			ruler_x_pix += teeth_pix * 0.3f;
			for (int line = 0; line < 6; line++) {
				if (linkedValues[line] != null) {
					p.setColor(Color.WHITE);
					float value;
					if (pos1 >= 0) {
						value = wave_buffer[line][pos1] * seek + wave_buffer[line][pos0] * (1 - seek);
					} else {
						value = 0;
					}
					canvas.drawText(
							decimalFormat.format(value),
							ruler_x_pix,
							value2pix(value) + teeth_number_pix * 0.36f, p
					);
				}
			}
		}
		if (ruler_visible[0] && ruler_visible[1]) {
			// With both rulers shown, the span between them is printed in seconds at their
			// midpoint. Example: threshold 500, ratios 0.25 and 0.75, secPerData 0.01 gives
			// 500·0.5·0.01 = 2.5 s.
			float x = teeth_pix + w_range * (ruler_x_ratio[0] + ruler_x_ratio[1] - 1) * 0.5f;
			float time = options.threshold * Math.abs(ruler_x_ratio[1] - ruler_x_ratio[0]) * secPerData;
			String t = decimalFormat.format(time);
			float x1 = teeth_pix + w_range * (ruler_x_ratio[0] - 0.5f);
			float x2 = teeth_pix + w_range * (ruler_x_ratio[1] - 0.5f);
			float knot_width = teeth_number_pix * 0.3f;
			float ruler_width = w_range * Math.abs(ruler_x_ratio[1] - ruler_x_ratio[0]);
			float text_width = t.length() * teeth_number_pix * 0.75f + knot_width * 2;
			float text_width_half = text_width * 0.5f;
			float rect_bottom = h_half - teeth_pix * 2;
			float text_y = rect_bottom - teeth_number_pix * 0.5f;
			p.setTextAlign(Paint.Align.CENTER);
			float xx1, xx2;
			// xx1 becomes the right ruler and xx2 the left, whichever index each has.
			if (x2 < x1) {
				xx1 = x1;
				xx2 = x2;
			} else {
				xx1 = x2;
				xx2 = x1;
			}
			// Connecting lines are drawn only when the rulers are farther apart than the time box,
			// so they never run backwards through it.
			if (ruler_width > text_width) {
				p.setColor(Color.WHITE);
				// 尺子线
				canvas.drawLine(xx2 + knot_width, text_y, x - text_width_half, text_y, p);
				canvas.drawLine(x + text_width_half, text_y, xx1 - knot_width, text_y, p);
			}
			p.setColor(Color.WHITE);
			time_rect.left = x - text_width_half;
			time_rect.right = x + text_width_half;
			time_rect.top = rect_bottom - teeth_number_pix;
			time_rect.bottom = rect_bottom;
			canvas.drawRoundRect(time_rect, teeth_number_pix, teeth_number_pix, p);
			p.setColor(Color.BLACK);
			canvas.drawText(
					t, x, h_half - teeth_pix * 2.2f, p
			);
		}
	}

	Bitmap cut;

	public void setMsPerData(float ms_per_data) {
		// Example: 10 ms per frame gives 0.01 s, the default.
		secPerData = ms_per_data * 0.001f;
	}

	/**
	 * Converts a frame count to seconds text; for example, 250 frames at 0.01 s gives 2.5.
	 */
	String index2Time(float index) {
		return decimalFormat.format(index * secPerData);
	}

	DecimalFormat decimalFormat;

	//每帧数据的秒数
	float secPerData = 0.01f;

	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		canvas.clipRect(rectF);
		if (menu_showing) {
			// Both animations move a fifth of the remaining distance and snap when close; they
			// advance only when draw runs.
			menu_anim += (1 - menu_anim) * 0.2f;
			if (menu_anim > 0.99f) menu_anim = 1;
		} else {
			menu_anim += -menu_anim * 0.2f;
			if (menu_anim < 0.01f) menu_anim = 0;
		}
		offset_dt = time_offset - time_offset_d;
		if (Math.abs(offset_dt) > 0.01) {
			time_offset_d += offset_dt * 0.2f;
		} else {
			time_offset_d = time_offset;
		}
		p.setColor(0xffaaaaaa);
		canvas.drawRoundRect(rectF, teeth_pix, teeth_pix, p);
		// Order matters: waves and rulers paint over the axes, and labels and toolbar go on top
		// only while the menu is at least partly visible.
		drawTeeth(canvas);
		drawWaves(canvas);
		drawRuler(canvas);
		if (this.menu_anim > 0.01) {
			drawLabels(canvas, true);
			drawToolBar(canvas);
		}
		canvas.restore();
	}

	/**
	 * Points on the border count as outside, and a null rect never matches.
	 */
	boolean isInRect(float x, float y, RectF rect) { //根据坐标判断矩形
		if (rect == null) return false;
		return x > rect.left && x < rect.right && y > rect.top && y < rect.bottom;
	}

	float ix, iy; //坐标记录

	boolean isOnLabels(Context context) {
		// A tap on the label panel hands the element to toyListener.onShowLink instead of closing
		// the menu.
		if (isInRect(ix, iy, label_rect)) {
			toyListener.onShowLink(this);
			return true;
		}
		return false;
	}

	// 截图方法
	void getPicture() {
		Date date = new Date();
		// Renders draw's layers into an off-screen bitmap of the element's size, shifted so the
		// centred coordinates land inside it. The toolbar is left out, the labels get no
		// background, and the file is named from the current date and time.
		cut = Bitmap.createBitmap((int) w_pix, (int) h_pix, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(cut);
		canvas.translate(w_half, h_half);
		p.setColor(0xffaaaaaa);
		canvas.drawRect(rectF, p);
		drawTeeth(canvas);
		drawWaves(canvas);
		drawRuler(canvas);
		drawLabels(canvas, false);
		String fileName = DateFormat.format("yyyyMMdd-HH:mm:ss.png", date).toString();
		toyListener.onPicture(IDBitmap.saveBitmap(cut, "调试器截图", fileName));
	}

	void toolClicked(int index) {
		switch (index) {
			case 0: // run&stop switch
				// Pausing freezes the window; resuming snaps time_offset to the newest frame, and
				// draw eases the view there.
				if (data_following) {
					data_following = false;
				} else {
					data_following = true;
					time_offset = time;
				}
				break;
			case 1: // picture
				getPicture();
				break;
			case 2: // ruler 1 switch
				if (ruler_visible[0]) {
					ruler_visible[0] = false;
				} else {
					ruler_visible[0] = true;
					if (ruler_visible[1]) {
						// When the other ruler is visible, the new one goes halfway between it and
						// an edge: the left edge for ruler 1, the right edge for ruler 2. Example:
						// ruler 1 at 0.5 puts ruler 2 at 0.75.
						ruler_x_ratio[0] = ruler_x_ratio[1] * 0.5f;
					} else {
						ruler_x_ratio[0] = 0.5f;
					}
				}
				break;
			case 3: // ruler 2 switch
				if (ruler_visible[1]) {
					ruler_visible[1] = false;
				} else {
					ruler_visible[1] = true;
					if (ruler_visible[0]) {
						ruler_x_ratio[1] = (1 + ruler_x_ratio[0]) * 0.5f;
					} else {
						ruler_x_ratio[1] = 0.5f;
					}
				}
				break;
		}
	}

	boolean isOnTools() {
		if (isInRect(ix, iy, toolbar_rect)) {
			// The bar is split into four equal bands from top to bottom, and the band touched
			// picks the tool. Example: a touch 60% down gives (int)2.4 = 2, the first ruler.
			int index = (int) ((iy - toolbar_rect.top) * 4 / (toolbar_rect.bottom - toolbar_rect.top));
			if (index >= 0 && index < 4) {
				// The icon shrinks to 70% and a helper thread restores its target after 100 ms;
				// drawToolBar eases between the two.
				tool_scales[index] = 0.7f;
				toolClicked(index);
				final int toolIndex = index;
				new Thread() { //线程0.1秒后恢复正常大小
					@Override
					public void run() {
						try {
							sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						tool_scales[toolIndex] = 1.0f;
					}
				}.start();
			}
			// Any touch inside the bar is consumed, so it never toggles the menu.
			return true;
		}
		return false;
	}

	@Override
	public void clicked(Context context) {
		if (menu_showing) {
			// rx and ry are converted from fractions of the element into the centred coordinates
			// used by the hit rectangles.
			ix = (rx - 0.5f) * w_pix;
			iy = (ry - 0.5f) * h_pix;
			// With the menu open, a click on neither the labels nor the toolbar closes it; with it
			// closed, any click opens it.
			if (!isOnLabels(context)) {
				if (!isOnTools()) {
					menu_showing = !menu_showing;
				}
			}
		} else {
			menu_showing = true;
		}
	}

	float f_drag_x, f_drag_y; //上次按住坐标

	float f_time_off, f_time_points; //上次按住时的时间和数值
	float f_value_a, f_value_b, f_value_range;
	float drag_mx, drag_my, f_drag_mx, f_drag_my;
	int drag_state = 0;

	@Override
	public void dragged() {
		// Pinch zooming suppresses drags until released clears zoomed.
		if (zoomed) return; // 缩放时不拖动
		for (int i = 0; i < 2; i++) { // 尺子拖动
			// A grabbed ruler takes precedence over panning, and only ruler 0 moves if both were
			// grabbed, because the loop returns at the first match. The ratio follows rx from its
			// value at press, clamped to [RULER_MIN, RULER_MAX].
			if (ruler_visible[i] && ruler_pressed[i]) { // 确定显示中的尺子
				ruler_x_ratio[i] = ruler_x_ratio_f[i] + (rx - f_drag_x);
				if (ruler_x_ratio[i] > RULER_MAX) ruler_x_ratio[i] = RULER_MAX;
				if (ruler_x_ratio[i] < RULER_MIN) ruler_x_ratio[i] = RULER_MIN;
				return;
			}
		}
		// The pan mode is fixed on the first dragged call after pressed. A move over 2 mm
		// horizontally adds 1 and vertically adds 2; below both thresholds the larger move wins. 1
		// pans time, 2 pans values, 3 pans both.
		if (drag_state == 0) { // 拖动
			drag_mx = ControlView.pix2MM(ax);
			drag_my = ControlView.pix2MM(ay);
			if (Math.abs(drag_mx - f_drag_mx) > 2) drag_state += 1;
			if (Math.abs(drag_my - f_drag_my) > 2) drag_state += 2;
			if (drag_state == 0) {
				if (Math.abs(drag_my - f_drag_my) > Math.abs(drag_mx - f_drag_mx)) {
					drag_state = 2;
				} else {
					drag_state = 1;
				}
			}
		}
		// Deltas are measured from the press snapshot, so repeated calls do not accumulate.
		// Example: dragging down 10% of the height over a 0 to 100 range raises both bounds by 10.
		float dvalue = (ry - f_drag_y) * (f_value_a - f_value_b);
		float dphase = (rx - f_drag_x) * options.threshold;
		if (drag_state >= 2) {
			options.on_value = f_value_a + dvalue;
			options.off_value = f_value_b + dvalue;
		}
		if (drag_state == 1 || drag_state == 3) {
			time_offset = f_time_off + dphase;
			// The left-edge frame may go back only until the window's oldest frame is BUFFER_SIZE
			// behind time. Example: time 12000, threshold 500 gives a floor of 2500, whose window
			// starts at 2000. Reaching time resumes following, and falling more than one frame
			// behind stops it.
			if (time_offset < time - (BUFFER_SIZE - options.threshold)) {
				time_offset = time - (BUFFER_SIZE - options.threshold);
			}
			if (time_offset > time) {
				time_offset = time;
				data_following = true;
			}
			if (time_offset < time - 1) {
				data_following = false;
			}
		}
	}

	@Override
	public void released() {
		// Clamps the offset into [0, time] and ends any zoom so the next gesture can drag.
		if (time_offset > time) time_offset = time;
		if (time_offset < 0) time_offset = 0;
		zoomed = false;
	}

	@Override
	public void pressed() {
		// These snapshots of touch position, value range and offset are what dragged measures
		// every delta against.
		f_drag_y = ry;
		f_drag_x = rx;
		f_drag_mx = ControlView.pix2MM(ax);
		f_drag_my = ControlView.pix2MM(ay);
		drag_state = 0;
		f_value_b = options.off_value;
		f_value_a = options.on_value;
		f_time_off = time_offset;
		for (int i = 0; i < 2; i++) { // 首先确定尺子
			ruler_pressed[i] = false;
			if (ruler_visible[i]) { // 只有显示才能移动
				// A visible ruler is grabbed when the touch lies within 0.09 of the width from it.
				if (Math.abs(ruler_x_ratio[i] - rx) < ruler_drag_ratio) {
					ruler_pressed[i] = true;
					ruler_x_ratio_f[i] = ruler_x_ratio[i];
				}
			}
		}
	}

	float RULER_MAX = 1;
	float RULER_MIN = 0;

	boolean zoomed = false;

	@Override
	public void zoom_started() {
		zoomed = true;
		// Starting values, so each zoomed call scales from the gesture's start.
		f_time_points = options.threshold;//横坐标缩放
		f_value_range = options.on_value - options.off_value; //纵坐标缩放
	}

	@Override
	public void zoomed(float x, float y) {
		// zoomMode 1 divides the frame count by x, kept within 20 to 5000; for example, 500 frames
		// spread by 2 shows 250. The buffer floor on time_offset is re-applied because a wider
		// window reaches further back.
		if (zoomMode == 1) {  //横坐标缩放
			options.threshold = f_time_points / x;
			if (options.threshold < 20) options.threshold = 20;
			if (options.threshold > 5000) options.threshold = 5000;
			if (time_offset < time - (BUFFER_SIZE - options.threshold)) {
				time_offset = time - (BUFFER_SIZE - options.threshold);
			}
		} else if (zoomMode == 2) { //纵坐标缩放
			// zoomMode 2 keeps the current centre and sets the span to the starting span divided
			// by y. Example: 0 to 100 with y 2 becomes 25 to 75.
			float ori = (options.on_value + options.off_value) * 0.5f;
			options.on_value = f_value_range * 0.5f / y + ori;
			options.off_value = ori - f_value_range * 0.5f / y;
		}
	}

	float ph;

	// 接收数据
	float CIRCLE_LENGTH = BUFFER_SIZE * 10; // 扩大范围,避免溢出
	@Override
	public void onRxData() {
		ph += 0.05f;
		int pos;
		float value;
		if (data_recording) {
			for (int i = 0; i < 6; i++) {
				if (linkedValues[i] != null) {
					// Each linked channel writes its current value into slot time % BUFFER_SIZE.
					// All channels share the frame counter, so their slots stay aligned.
					pos = time % BUFFER_SIZE; // 循环保存数据
					value = linkedValues[i].getFloat();
					wave_buffer[i][pos] = value;
				}
			}
			time++;
			// time wraps after CIRCLE_LENGTH frames, a multiple of BUFFER_SIZE, so the slot still
			// advances by one per frame across the wrap. Example: 100001 becomes 1, and both map
			// to slot 1.
			if (time > CIRCLE_LENGTH) time -= CIRCLE_LENGTH;
			if (data_following) {
				time_offset = time;
			} else {
				// When paused, the window is pushed forward only as far as needed to keep its
				// oldest frame within the last BUFFER_SIZE frames.
				if (time_offset < time - (BUFFER_SIZE - options.threshold)) {
					time_offset = time - (BUFFER_SIZE - options.threshold);
				}
			}
		}
	}
}
