package com.EvmeVan.ui.practice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.EvmeVan.R;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Progress bar that draws one circle per question over its drawable, with optional numbered points
 * and a debrief mode coloured from attempts.
 */
public class PracticeProgressBar extends ProgressBar {

	/* keeps track of which questions were solved and which were not */
	private HashMap<Integer, Boolean> questionsStatus = new HashMap<Integer, Boolean>();
	private boolean toShowPoints = false;
	/**
	 * Unboxed in onDraw, so setNumberQuestions must be called before the first draw.
	 */
	private Integer questionsNumber;
	private int currentQuestionIndex;
	private ArrayList<Attempt> attempts;


	public PracticeProgressBar(Context context) {
		super(context);
		init();
	}

	public PracticeProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PracticeProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Points are spaced over the drawable's bounds, not the whole view.
		int width = getProgressDrawable().getBounds().width();
		int height = getProgressDrawable().getBounds().height();
		float distance;

		/* if only 1 question, there is only one point */
		if(questionsNumber == 1) {
			/* no distance between points */
			distance = 0;
		}

		/* otherwise evenly space the points */
		else {
			/* spread the points over the width of the progress drawable */
			distance = ((float)width) / (questionsNumber-1);
		}

		/* the y-coordinate is the vertical middle of the practice bar */
		int posY = (getPaddingTop()+height/2);
		/* posX starts half the bar height in from the left padding */
		float posX = (getPaddingLeft()+height/2.0f) ;

		/* set border paint */
		Paint border = new Paint();
		// The border paint is shared by all points, so its colour is reset at the start of each
		// loop.
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(LtgUtilities.convertToPixels(1));
		border.setAntiAlias(true);

		/* set text paint */
		Paint text = new Paint();
		text.setTextAlign(Paint.Align.CENTER);
		text.setStrokeWidth(LtgUtilities.convertToPixels(1)); 
		text.setTextSize(LtgUtilities.convertToPixels(16));

		/* for each question */
		for (int i = 0; i < questionsNumber; i++) {

			// A new fill each iteration, so colours never carry over from the previous point.
			Paint fill = new Paint();
			/* set size of little circle and circle around it */
			int circleRadius = LtgUtilities.convertToPixels(4);
			int innerCircleRadius = LtgUtilities.convertToPixels(4);
			/* set colors of point and border */
			border.setColor(getResources().getColor(R.color.darken));
			fill.setColor(getResources().getColor(R.color.light));

			/* 
			 * if the current question, then make have a circle around it, 
			 * with a dark center 
			 */
			if(toShowPoints && i == currentQuestionIndex) {
				/* fill is highlighted */
				fill.setColor(getResources().getColor(R.color.highlight1));
				/* set size of middle of circleRadius and inner circleRadius */
				innerCircleRadius = LtgUtilities.convertToPixels(3);
				circleRadius = LtgUtilities.convertToPixels(10);
				
				/* border is primary color, center is dark or dark gray (if debrief) */
				border.setColor(getResources().getColor(R.color.primary));
				Paint center = new Paint();
				center.setColor(getResources().getColor(R.color.dark));
				if(attempts != null) {
					center.setColor(getResources().getColor(R.color.dark_gray));
				}
				/* draw cicleRadius */
				canvas.drawCircle(posX, posY, circleRadius, center);    
			}  

			/* default text color, changed for upcoming questions without a status */
			text.setColor(getResources().getColor(R.color.primary));
			if (toShowPoints) {
				// Upcoming questions with no recorded status are dimmed.
				if(!questionsStatus.containsKey(i) && i > currentQuestionIndex) {
					fill.setColor(getResources().getColor(R.color.primary_dark));
					text.setColor(getResources().getColor(R.color.primary_dark));
				}

				/* if a question was answered incorrectly */
				if (questionsStatus.containsKey(i) && (!questionsStatus.get(i)) && (i != currentQuestionIndex)) {
					/* make fill dark, outline light, and text light */
					fill.setColor(getResources().getColor(R.color.darken));
					border.setColor(getResources().getColor(R.color.lighter_gray));
					text.setColor(getResources().getColor(R.color.lighter_gray));
				}
			}
			
			/* if debrief, change the colors based off answered, not answered, and selected */
			if(attempts != null) {
				/* text is always light */
				text.setColor(getResources().getColor(R.color.lighter_gray));
				/* if question is answered */
				if(attempts.get(i).is_answered.getValue()) {
					/* if question is correct */
					if(attempts.get(i).is_correct.getValue()) {
						/* light green fill */
						fill.setColor(getResources().getColor(R.color.green_light));
					}
					/* if question is incorrect */
					else {
						/* red fill */
						fill.setColor(getResources().getColor(R.color.red));
					}
				}

				/* if q is not answered */
				else {
					/* darken fill, light border */
					fill.setColor(getResources().getColor(R.color.darken));
					border.setColor(getResources().getColor(R.color.lighter_gray));
					/* if selected, make fill light gray */
					if(i == currentQuestionIndex) {
						fill.setColor(getResources().getColor(R.color.lighter_gray));
					}
				}
				/* if q is selected, outline in light gray */
				if(i == currentQuestionIndex) {
					border.setColor(getResources().getColor(R.color.lighter_gray));
				}
			}

			/* draw a point representing the question */
			/* only draw if start or end question or if drawing points */
			if(i == 0 || i == (questionsNumber-1) || toShowPoints) {
				canvas.drawCircle(posX, posY, innerCircleRadius, fill);
				canvas.drawCircle(posX, posY, circleRadius, border);
			}

			if (toShowPoints) {
				// Drawn at half the centre height, in the extra top padding that init adds when
				// points are shown.
				canvas.drawText(String.valueOf(i+1), posX, posY/2, text);
			}

			// E.g. a 300 px drawable with 4 questions gives 100 px steps, so there is one point at
			// each end.
			posX += distance;
		}
	}

	
	/**
	 * Re-runs init to change the top padding; init also resets the progress drawable, so calling
	 * this after setDebrief undoes the debrief look.
	 */
	public void showPoints(boolean toShowPoints) {
		this.toShowPoints = toShowPoints;
		this.init();
	}

	
	public void setNumberQuestions(int numberOfQuestions) {
		/* set progress bar's max progress, starts at 0, so min is 0 and max is number - 1 */
		setMax(numberOfQuestions-1);
		this.questionsNumber = numberOfQuestions;
		invalidate();
	}

	
	/**
	 * Index is 0-based, matching the keys of questionsStatus and the loop in onDraw.
	 */
	public void setCurrentQuestion(int questionIndex) {
		/* advance the progress bar to that number */
		setProgress(questionIndex);
		/* set the current question (for border) */
		currentQuestionIndex = questionIndex;
		invalidate();
	}
	

	/**
	 * Does not invalidate; the change shows on the next redraw, e.g. from setCurrentQuestion.
	 */
	public void setQuestionStatus(int questionNumber, boolean correct) {
		/* keep track of questions that have been correct and incorrect */
		questionsStatus.put(questionNumber, correct);
	}

	
	/**
	 * changes look to debrief format
	 * @param attempts - the attemps that happened
	 */
	public void setDebrief(ArrayList<Attempt> attempts) {
		this.attempts = attempts;
		// Progress at the last attempt fills the bar completely.
		this.setProgress(attempts.size()-1);
		
		/* get rid of progress bar */
		ColorDrawable color = new ColorDrawable();
		color.setColor(getResources().getColor(R.color.lighter_gray));
		setProgressDrawable(color);

		invalidate();
	}


	/**
	 * 20 dp padding on every side, doubled at the top when points are shown so the numbers fit.
	 */
	private void init(){
		/* set padding of 20 dp */
		int paddingBegin = LtgUtilities.convertToPixels(20);
		int paddingTop = paddingBegin;
		/* if showing points, top should be padded a little more for the numbers */
		if(toShowPoints) {
			paddingTop = paddingBegin*2;
		}
		setPadding(paddingBegin, paddingTop, paddingBegin, paddingBegin);

		/* repaint the progress bar */
		setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_practice));
		invalidate();
	}
}
