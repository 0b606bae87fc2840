/*
 * Shows one survey as ViewPager pages, stores the user's choices as SurveyAnswer objects inside
 * the shared surveyAggregation, and posts them to the server. onCreate takes the aggregation from
 * the intent's "element" extra, or loads surveys on a background executor. setupPager then clears
 * old answers, sorts questions and choices by sortOrder, builds an intro page plus one page per
 * handled question type, and attaches the adapter and dot indicator. The radio and checkbox
 * listeners find their question by id in that same aggregation, so pages must be built from the
 * object that is later submitted. On the last page the next button calls validateAnswers, which
 * submits only when every question has an answer, and the server reply is handled back on the UI
 * thread.
 */
package net.lanmenex;

import app.chat.RecentUserStore;
import app.chat.SurveyStorage;
import com.google.gson.reflect.TypeToken;
import dialog.DialogBuilder;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.survey.Survey;
import net.lanmenex.common.bean.survey.SurveyAggregation;
import net.lanmenex.common.bean.survey.SurveyAnswer;
import net.lanmenex.common.bean.survey.SurveyAnswerChoice;
import net.lanmenex.common.bean.survey.SurveyQuestionAggregation;
import net.lanmenex.common.bean.survey.SurveyQuestionType;
import net.lanmenex.common.bean.survey.SurveyType;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;

public class SurveyContainerActivity extends BaseActivity {

	/**
	 * Inflated page views in pager order. Index 0 is always the intro page, so with a survey the
	 * size is one more than the number of questions of the four handled types.
	 */
	private LinkedList pages;
	private SurveyPagerAdapter pagerAdapter;
	private ViewPager pager;

	/**
	 * Recreated on every page change, with one dot per page.
	 */
	private View[] dots;
	private LinearLayout dotsContainer;
	private Button nextButton;
	/**
	 * Set as the employee id on every SurveyAnswer created by the choice handlers.
	 */
	private String employeeCode;
	private String language;
	/**
	 * The survey being shown. Null means no pending survey: only the no-survey page is built and
	 * the next button is hidden. The answer handlers change its question list in place, and this
	 * same object is submitted.
	 */
	private SurveyAggregation surveyAggregation;

	private final String logTag = getClass().getName();

	/**
	 * Rebuilds every dot from scratch, so the dot count always matches pages.size(). Each dot is a
	 * 26x26 pixel TextView with the same drawable, resolved against either the active or the
	 * inactive theme. For example, with 4 pages and position 2 the third dot gets activeDotsStyle
	 * and the other three get inactiveDotsStyle.
	 */
	private void updateDots(int position) {
		this.dots = new View[this.pages.size()];
		dotsContainer.removeAllViews();
		final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(26, 26);
		for (int i = 0; i < this.dots.length; i++) {
			this.dots[i] = new TextView(SurveyContainerActivity.this);
			this.dots[i].setLayoutParams(layoutParams);
			ContextThemeWrapper ctw = null;
			if (position == i) {
				ctw = new ContextThemeWrapper(SurveyContainerActivity.this,
						R.style.activeDotsStyle);
			} else {
				ctw = new ContextThemeWrapper(SurveyContainerActivity.this,
						R.style.inactiveDotsStyle);
			}
			// The drawable is resolved against ctw's theme, so the chosen style decides how this
			// single resource is rendered.
			Drawable tvDrawable = ResourcesCompat
					.getDrawable(getResources(), R.drawable.ic_media_record, ctw.getTheme());
			this.dots[i].setBackground(tvDrawable);
			this.dotsContainer.addView(this.dots[i]);
		}
	}

	/**
	 * Empties each question's answer list in place and ignores a null aggregation. setupPager
	 * calls it before building fresh pages, and onAnswersSubmitted calls it after a successful
	 * submit.
	 */
	private void clearAnswers(SurveyAggregation surveyAggregation) {
		if (surveyAggregation != null) {
			for (SurveyQuestionAggregation a : surveyAggregation.getQuestions()) {
				a.getAnswers().clear();
			}
		}
	}

	/**
	 * Fetches the surveys away from the UI thread on a one-shot executor. The progress dialog is
	 * dismissed whatever the outcome. onSurveysLoaded runs only for an HTTP 200 response marked as
	 * success; otherwise the pager keeps the pages onCreate built.
	 */
	public synchronized void loadSurveys() {
		final AlertDialog pdlg = createProgressDialog(R.string.loading_surveys);
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		executor
				.execute(
						() -> {
							Log.d(logTag, "START retrieveSurveys");
							// The subclass fixes the full generic response type, a JSonResult of a
							// SurveyAggregation list, and passes it to the exchange.
							TypeToken<JSonResult<List<SurveyAggregation>>>
									surveysCallback = new SurveysCallback(SurveyContainerActivity.this);
							final StringBuilder
									sb = new StringBuilder();
							// A relative endpoint path with a trailing slash and no parameters.
							sb.append("getEmployeeSurveysOnDevice").append("/");

							Log.d(logTag, "surveys for "+sb.toString());
							ServerResponseJson srj = exchangeWithServer(
									ConnectionParam.TimeoutType.READ, sb.toString(),
									surveysCallback, null);
							// Dismissed before the status check, so the dialog also closes when
							// the request fails or returns null.
							dismissDialog(pdlg);
							// evaluate status
							if ((srj != null) && (srj.getHttpCode() == 200)) {
								if (srj.isSuccess()) {
									// Raw casts are used. The payload is the JSonResult obtained
									// with surveysCallback, and its data is the list of surveys.
									final List data = (List) ((JSonResult) srj.getPayLoad()).getData();
									// This lambda runs on the executor's thread, so the pager
									// rebuild has to be moved back onto the UI thread.
									runOnUiThread(
											() -> onSurveysLoaded(data));
								}
							}
						});
		// Lets the one queued task finish, then releases the thread; the executor accepts no
		// further tasks.
		executor.shutdown();
	}

	private void onSurveysLoaded(List data) {

		// If no survey is pending for the user (this.language holds the username), the previous
		// aggregation is kept, which may be null,
		// and the pages are still rebuilt.
		if (new SurveyStorage().hasPendingSurveys(data, this.language, getApplicationContext())) {
			this.surveyAggregation =
					new SurveyStorage().getPendingSurvey(data, this.language, getApplicationContext());
		}

		// Replaces the pages that onCreate built before the load finished.
		setupPager();

	}

	@Override
	protected int getTitleResId() {
		return 0;
	}

	/**
	 * Always returns RESULT_FIRST_USER with refresh-needed set to true, whether the user leaves
	 * without submitting or onAnswersSubmitted closes the screen through this method.
	 */
	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		Log.d(logTag, "onBackPressed");
		// set true if data should be refreshed in calling activity
		data.putExtra("refresh-needed", true);
		setResult(Activity.RESULT_FIRST_USER, data);
		super.onBackPressed();
	}

	/**
	 * A SurveyAggregation passed as the serializable "element" extra is shown directly. Otherwise
	 * loadSurveys starts in the background, and setupPager below first builds the no-survey page,
	 * which onSurveysLoaded replaces later. employeeCode and language are read before any answer
	 * can be created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.surveys_pager_view);

		pager = findViewById(R.id.pager);
		dotsContainer = findViewById(R.id.dots_container);
		nextButton = findViewById(R.id.next_button);

		this.employeeCode = getUserAggregation().getUser().getEmployeeCode();

		this.language = this.getUsername2();

		final Bundle b = getIntent().getExtras();
		if ((b != null) && b.containsKey("element")) {
			this.surveyAggregation = (SurveyAggregation) b.getSerializable("element");
		} else {
			loadSurveys();
		}
		setupPager();
	}

	/**
	 * Always starts a new page list. With no aggregation, it builds only the intro layout with the
	 * no-survey heading and an empty help text. Otherwise the intro shows the survey title and
	 * description, followed by one page per question of a handled type. Questions of any other
	 * type get no page.
	 */
	private void  buildPages(SurveyAggregation surveyAggregation) {

		this.pages = new LinkedList();

		if (surveyAggregation == null) {
			this.nextButton.setVisibility(View.GONE);
			ViewGroup page = (ViewGroup) this.getLayoutInflater()
					.inflate(R.layout.survey_intro_page, null);
			TextView tv = page.findViewById(R.id.survey_title);
			tv.setText(R.string.no_survey_heading);
			TextView tvDrawable = page.findViewById(R.id.question_help);
			tvDrawable.setText("");
			this.pages.add(0, page);
		} else {
			this.nextButton.setVisibility(View.VISIBLE);
			ViewGroup page = (ViewGroup) this.getLayoutInflater()
					.inflate(R.layout.survey_intro_page, null);
			TextView tv = page.findViewById(R.id.survey_title);
			tv.setText(surveyAggregation.getSurvey().getTitle());
			TextView tvDrawable = page.findViewById(R.id.question_help);
			tvDrawable.setText(surveyAggregation.getSurvey().getDescription());
			this.pages.add(0, page);

			// Pages follow the question list order, which setupPager has already sorted by
			// sortOrder.
			for (SurveyQuestionAggregation surveyQuestionAggregation : surveyAggregation
					.getQuestions()) {
				if (surveyQuestionAggregation.getQuestion().getType() == SurveyQuestionType.YES_NO) {
					ViewGroup qview = createYesNoQuestion(surveyQuestionAggregation, surveyAggregation.getSurvey());
					this.pages.add(qview);
				} else if (surveyQuestionAggregation.getQuestion().getType()
						== SurveyQuestionType.CHECK_CHOICE) {
					ViewGroup qview = createCheckQuestion(surveyQuestionAggregation);
					this.pages.add(qview);
				} else if (surveyQuestionAggregation.getQuestion().getType()
						== SurveyQuestionType.RADIO_CHOICE) {
					ViewGroup qview = createRadioQuestion(surveyQuestionAggregation);
					this.pages.add(qview);
				} else if (surveyQuestionAggregation.getQuestion().getType()
						== SurveyQuestionType.ONE_TO_FIVE) {
					ViewGroup qview = createOneToFiveQuestion(surveyQuestionAggregation);
					this.pages.add(qview);
				}
			}
		}
	}

	/**
	 * Moves forward one page until the last page, then validates instead. For example, with 4
	 * pages on index 3, nextPage is 4, which is not less than 4, so validateAnswers runs.
	 */
	private void onNextClicked(View v) {

		final int nextPage = getPageAt(+1);

		if (nextPage < this.pages.size()) {
			this.pager.setCurrentItem(nextPage);
		} else {
			validateAnswers();
		}
	}

	/**
	 * An index relative to the current pager item. It is not clamped, so the caller compares it
	 * with pages.size().
	 */
	private int getPageAt(int offset) {
		final int currentPage = pager.getCurrentItem();
		return currentPage + offset;
	}

	/**
	 * Keeps the dots and the button label in step with the visible page.
	 */
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageSelected(int position) {
			updateDots(position);
			// The last page is labelled finish. With a survey that has no handled questions, this
			// is the intro page itself.
			if (position == pages.size() - 1) {
				nextButton.setText(getString(R.string.finish_button));
			} else {
				nextButton.setText(getString(R.string.next_button));
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}
	};

	/**
	 * The order of steps matters. Answers are cleared and questions and choices sorted before
	 * buildPages creates views from them. The dots are drawn for page 0 because the new adapter
	 * starts there. Runs from onCreate and again after a survey load, each time with new pages and
	 * a new adapter.
	 */
	private void setupPager() {
		clearAnswers(this.surveyAggregation);

		sortQuestions(this.surveyAggregation);

		this.buildPages(this.surveyAggregation);

		updateDots(0);
		pagerAdapter = new SurveyPagerAdapter();
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(pageChangeListener);
		nextButton.setOnClickListener(v -> onNextClicked(v));

	}

	/**
	 * Counts questions whose answer list is null or empty, and keeps the description of the first
	 * such question for the message. With none missing it submits. With one missing it formats
	 * unanswered_question. With more, it passes the first description and the count of the others:
	 * 3 missing gives the first question's text and 2.
	 */
	private void validateAnswers() {
		Log.d(logTag, "there are "+ this.surveyAggregation.getQuestions().size() + "  questions");
		int unansweredCount = 0;
		String unansweredQuestion = null;
		for (SurveyQuestionAggregation surveyQuestionAggregation : this.surveyAggregation.getQuestions()) {
			if ((surveyQuestionAggregation.getAnswers() == null)
					|| surveyQuestionAggregation.getAnswers().isEmpty()) {
				unansweredCount++;
				if (unansweredCount == 1) {
					unansweredQuestion = surveyQuestionAggregation.getQuestion().getDescription();
				}
			}
		}
		Log.d(logTag, "unanswered count "+unansweredCount);
		if (unansweredCount == 0) {
			submitSurvey(surveyAggregation);
		} else {
			String errMsg = null;
			if (unansweredCount == 1) {
				errMsg = this.getApplicationContext()
						.getString(R.string.unanswered_question, unansweredQuestion);
			} else {
				final int missingQuestions = unansweredCount - 1;
				errMsg = this.getApplicationContext()
						.getString(R.string.unanswered_questions, unansweredQuestion,
								missingQuestions);
			}
			final String finalErrMsg = errMsg;
			// The dialog is shown from a message posted to the main looper, after the current
			// click handling returns.
			new Handler(Looper.getMainLooper())
					.post(
							() -> showErrorDialog(finalErrMsg));
		}
	}

	/**
	 * Runs submitAnswers on a one-shot background executor, showing a progress dialog and passing
	 * a weak reference to this activity. onAnswersSubmitted uses that reference to set the result
	 * and close the screen.
	 */
	private void submitSurvey(SurveyAggregation surveyAggregation) {
		final Activity ctx = SurveyContainerActivity.this;
		final WeakReference<Activity> activity = new WeakReference<>(ctx);
		final AlertDialog progressDialog = createProgressDialogWithCancel(R.string.processing_survey, false);
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		executor
				.execute(
						() -> submitAnswers(surveyAggregation, progressDialog, activity));
		executor.shutdown();
	}

	/**
	 * Runs on the executor thread. It sends the aggregation, answers included, to the save
	 * endpoint with the write timeout, then hands the response, even a null one, to
	 * onAnswersSubmitted on the UI thread.
	 */
	private void submitAnswers(final SurveyAggregation surveyAggregation, final AlertDialog progressDialog, final WeakReference<Activity> activity) {
		Log.d(logTag, "processing survey answers" + surveyAggregation);

		TypeToken<JSonResult<String>>
				pitCallback = new SubmitAnswersCallback(this);
		final StringBuilder
				sb = new StringBuilder();
		sb.append("saveSurveyAnswersFromEmployeeOnDevice").append("/");
		ServerResponseJson srj = exchangeWithServer(ConnectionParam.TimeoutType.WRITE,
				sb.toString(), pitCallback, surveyAggregation);
		runOnUiThread(
				() -> onAnswersSubmitted(progressDialog, srj, surveyAggregation, activity));
	}

	/**
	 * Dismisses the progress dialog first, so the dialog never outlives the request, even when the
	 * activity is finishing.
	 */
	private void onAnswersSubmitted(AlertDialog progressDialog, ServerResponseJson srj, SurveyAggregation surveyAggregation, WeakReference<Activity> activity) {
		dismissDialog(progressDialog);
		if (isFinishing()) {
			// activity already closed
			return;
		}
		// A 200 response marked as success leads to recording the date, clearing the answers and
		// closing. A 200 without success shows the server's description. Anything else is logged
		// and shown with code 0 and empty html when there was no response.
		if ((srj != null) && (srj.getHttpCode() == 200)) {
			Log.d(logTag, "success: " + ((JSonResult) srj.getPayLoad()).getData());
			final JSonResult res = (JSonResult) srj.getPayLoad();
			if (srj.isSuccess()) {

				final Date recentDate = Calendar.getInstance()
						.getTime();
				RecentUserStore ruStore = new RecentUserStore();
				final String username = this.getUsername2();
				// The current time is stored as this username's latest survey date: COVID_19
				// surveys under COVID_19, every other type under GENERIC.
				if (surveyAggregation.getSurvey().getSurveyType() == SurveyType.COVID_19) {
					ruStore.saveSurveyDate(
							SurveyType.COVID_19,
							username, recentDate,
							SurveyContainerActivity.this);
				} else {
					ruStore.saveSurveyDate(
							SurveyType.GENERIC,
							username, recentDate,
							SurveyContainerActivity.this);
				}

				// clean answers
				clearAnswers(surveyAggregation);
				Toast.makeText(getBaseContext(), R.string.survey_success_msg, Toast.LENGTH_SHORT)
						.show();

				// activity.get() is not null here, because this method runs on that same activity,
				// which keeps it strongly reachable.
				activity.get().setResult(50040);
				activity.get().onBackPressed();

			} else {
				Toast.makeText(getBaseContext(), res.getDescription(), android.widget.Toast.LENGTH_LONG)
						.show();
			}
		} else {
			logAndShowError("post survey answers ", (srj != null) ? srj.getHttpCode() : 0,
					(srj == null) ? "" : srj.getHtml());
		}
	}

	/**
	 * Builds the failure dialog with one OK button that only dismisses it. It is not shown once
	 * the activity is finishing, so no window is attached to a closing activity.
	 */
	private void showErrorDialog(String message) {
		DialogBuilder builder = new DialogBuilder(SurveyContainerActivity.this);
		builder.setTitle(R.string.dialog_processing_survey_failed_title);
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getString(R.string.ok_button),
				(dialog, id) -> closeDialog(dialog, id));
		if (!isFinishing()) {
			builder.show();
		}
	}

	private static void closeDialog(DialogInterface dialog, int id) {
		dialog.dismiss();
	}

	/**
	 * Handles radio questions. The checked button's tag is its choice id and the group's tag is
	 * the question id, both set in createRadioQuestion. The matching question's answers are
	 * replaced by one SurveyAnswer whose value is the choice id as text, so choice 42 becomes
	 * "42". The first question with that id wins.
	 */
	private void onSingleChoiceChecked(RadioGroup radioGroup, int checkedId) {
		RadioButton yesNoBtn = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());

		long answerChoiceId = ((Long) yesNoBtn.getTag()).longValue();

		long questionId = ((Long) radioGroup.getTag()).longValue();

		// set the answer of the matching question
		for (SurveyQuestionAggregation surveyQuestionAggregation : this.surveyAggregation
				.getQuestions()) {
			if (questionId == surveyQuestionAggregation.getQuestion().getId()) {
				surveyQuestionAggregation.setAnswers(new ArrayList<SurveyAnswer>());
				final SurveyAnswer answer = new SurveyAnswer();
				answer.setSurveyQuestionId(surveyQuestionAggregation.getQuestion().getId());
				answer.setValue(String.valueOf(answerChoiceId));
				answer.setEmployeeId(employeeCode);
				surveyQuestionAggregation.getAnswers().add(answer);
				break;
			}
		}
	}

	/**
	 * Checkbox questions keep one SurveyAnswer per checked option. Checking appends an answer
	 * whose value is the option id as text. Unchecking removes the first answer with that value.
	 * The list is created if null, and any other question is left untouched.
	 */
	private void onCheckChanged(long questionId, CompoundButton checkBox, boolean isChecked) {
		for (SurveyQuestionAggregation surveyQuestionAggregation : this.surveyAggregation
				.getQuestions()) {
			if (questionId == surveyQuestionAggregation.getQuestion().getId()) {

				if (surveyQuestionAggregation.getAnswers() == null) {
					surveyQuestionAggregation.setAnswers(new ArrayList<SurveyAnswer>());
				}

				// The choice id stored as the checkbox tag in createCheckQuestion.
				long optionId = ((Long) checkBox.getTag()).longValue();
				if (!isChecked) {
					final String answerChoiceId = String.valueOf(optionId);
					Iterator<SurveyAnswer> iterator = surveyQuestionAggregation.getAnswers().iterator();
					while (iterator.hasNext()) {
						if (answerChoiceId.equals(iterator.next().getValue())) {
							iterator.remove();
							break;
						}
					}
				} else {
					final SurveyAnswer answer = new SurveyAnswer();
					answer.setSurveyQuestionId(surveyQuestionAggregation.getQuestion().getId());
					answer.setEmployeeId(employeeCode);
					answer.setValue(String.valueOf(optionId));
					surveyQuestionAggregation.getAnswers().add(answer);
				}
				break;
			}
		}
	}

	/**
	 * Maps the button tags 101 to 105 from createOneToFiveQuestion to the values "1" to "5". For
	 * example, the third button, tag 103, stores "3". The new answer replaces any earlier answer
	 * to that question.
	 */
	private void onOneToFiveChecked(RadioGroup radioGroup, int checkedId) {
		RadioButton yesNoBtn = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
		int answerChoiceId = ((Integer) yesNoBtn.getTag()).intValue();
		long questionId = ((Long) radioGroup.getTag()).longValue();

		// set the answer of the matching question
		for (SurveyQuestionAggregation surveyQuestionAggregation : this.surveyAggregation
				.getQuestions()) {
			if (questionId == surveyQuestionAggregation.getQuestion().getId()) {
				surveyQuestionAggregation.setAnswers(new ArrayList<SurveyAnswer>());
				final SurveyAnswer answer = new SurveyAnswer();
				answer.setSurveyQuestionId(surveyQuestionAggregation.getQuestion().getId());
				answer.setEmployeeId(employeeCode);
				if (answerChoiceId == 101) {
					answer.setValue("1");
				} else if (answerChoiceId == 102) {
					answer.setValue("2");
				} else if (answerChoiceId == 103) {
					answer.setValue("3");
				} else if (answerChoiceId == 104) {
					answer.setValue("4");
				} else if (answerChoiceId == 105) {
					answer.setValue("5");
				}
				surveyQuestionAggregation.getAnswers().add(answer);
				break;
			}
		}
	}

	/**
	 * Turns the yes/no tags from createYesNoQuestion into text: 1001 stores "YES" and 1000 stores
	 * "NO", whatever language the labels use. The new answer replaces any earlier one for that
	 * question.
	 */
	private void onYesNoChecked(RadioGroup radioGroup, int checkedId) {
		RadioButton yesNoBtn = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
		int answerChoiceId = (Integer) yesNoBtn.getTag();
		long questionId = ((Long) radioGroup.getTag()).longValue();

		// set the answer of the matching question
		for (SurveyQuestionAggregation surveyQuestionAggregation : this.surveyAggregation
				.getQuestions()) {
			if (questionId == surveyQuestionAggregation.getQuestion().getId()) {
				surveyQuestionAggregation.setAnswers(new ArrayList<SurveyAnswer>());
				final SurveyAnswer answer = new SurveyAnswer();
				answer.setSurveyQuestionId(surveyQuestionAggregation.getQuestion().getId());
				answer.setEmployeeId(employeeCode);
				if (answerChoiceId == 1000) {
					answer.setValue("NO");
				} else if (answerChoiceId == 1001) {
					answer.setValue("YES");
				}
				surveyQuestionAggregation.getAnswers().add(answer);
				break;
			}
		}
	}

	/**
	 * Builds a single-choice page. The RadioGroup is tagged with the question id and gets one
	 * button per answer choice, in the sorted choice order. Each button is tagged with its choice
	 * id as a Long, which onSingleChoiceChecked reads back.
	 */
	private ViewGroup createRadioQuestion(
			final SurveyQuestionAggregation surveyQuestionAggregation) {
		ViewGroup cellLayout = (ViewGroup) this.getLayoutInflater()
				.inflate(R.layout.survey_q_single_choice, null);

		TextView tv = cellLayout.findViewById(R.id.question_description);

		tv.setText(surveyQuestionAggregation.getQuestion().getDescription());
		RadioGroup rg = cellLayout.findViewById(R.id.choice_variants);

		rg.setTag(surveyQuestionAggregation.getQuestion().getId());
		final int length = surveyQuestionAggregation.getAnswerChoices().size();

		for (int i = 0; i < length; i++) {
			RadioButton rb = ((RadioButton) getLayoutInflater()
					.inflate(R.layout.survey_fragment_item_choice_variant, null));

			// RadioGroup tracks the checked button by view id, so each generated button gets a
			// unique id.
			rb.setId(View.generateViewId());
			final SurveyAnswerChoice answerChoice = surveyQuestionAggregation
					.getAnswerChoices().get(i);

			rb.setText(answerChoice.getChoice());
			rb.setTag(Long.valueOf(answerChoice.getId()));
			final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.START;

			layoutParams.setMargins(0, 10, 0, 10);

			rg.addView(rb, i, layoutParams);

		}
		rg.setOnCheckedChangeListener((radioGroup, checkedId) -> onSingleChoiceChecked(radioGroup, checkedId));
		return cellLayout;
	}

	/**
	 * Builds a multiple-choice page: a LinearLayout with one checkbox per choice, each tagged with
	 * its choice id. Every listener captures this question's id and passes it to onCheckChanged,
	 * so no group tag lookup is needed.
	 */
	private ViewGroup createCheckQuestion(
			final SurveyQuestionAggregation surveyQuestionAggregation) {
		ViewGroup cellLayout = (ViewGroup) this.getLayoutInflater()
				.inflate(R.layout.survey_q_multiple_choice, null);

		TextView tv = cellLayout.findViewById(R.id.question_description);

		tv.setText(surveyQuestionAggregation.getQuestion().getDescription());
		LinearLayout pll = cellLayout.findViewById(R.id.choice_variants);
		// Clears whatever the inflated container already holds, so position i below matches choice
		// i.
		pll.removeAllViews();
		final long questionId = surveyQuestionAggregation.getQuestion().getId();
		pll.setTag(questionId);
		final int length = surveyQuestionAggregation.getAnswerChoices().size();

		for (int i = 0; i < length; i++) {
			CheckBox checkBox = (CheckBox) getLayoutInflater()
					.inflate(R.layout.survey_fragment_item_multiple_choice_item, null);
			final SurveyAnswerChoice answerChoice = surveyQuestionAggregation
					.getAnswerChoices().get(i);

			checkBox.setText(answerChoice.getChoice());
			checkBox.setTag(answerChoice.getId());

			checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckChanged(questionId, buttonView, isChecked));

			final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.START;

			layoutParams.setMargins(0, 10, 0, 10);

			pll.addView(checkBox, i, layoutParams);
		}

		return cellLayout;
	}

	/**
	 * Builds a rating page from the single-choice layout, with five buttons labelled 1 to 5.
	 * Button i, for i from 0 to 4, gets the Integer tag 101 + i, which onOneToFiveChecked maps
	 * back to the stored value. The group's Long question tag is written before and after the
	 * buttons are added, and both writes store the same id.
	 */
	private ViewGroup createOneToFiveQuestion(
			final SurveyQuestionAggregation surveyQuestionAggregation) {
		ViewGroup cellLayout = (ViewGroup) this.getLayoutInflater()
				.inflate(R.layout.survey_q_single_choice, null);

		TextView tv = cellLayout.findViewById(R.id.question_description);

		tv.setText(surveyQuestionAggregation.getQuestion().getDescription());
		RadioGroup rg = cellLayout.findViewById(R.id.choice_variants);
		rg.setTag(Long.valueOf(surveyQuestionAggregation.getQuestion().getId()));

		for (int i = 0; i < 5; i++) {
			RadioButton rb = ((RadioButton) this.getLayoutInflater()
					.inflate(R.layout.survey_fragment_item_choice_variant, null));

			rb.setText(String.valueOf(i + 1));

			rb.setId(View.generateViewId());

			// For i = 0..4 this yields 101..105. The fallback 0 is not reached in this loop.
			rb.setTag(Integer.valueOf(i == 0 ? 101 : (i == 1 ? 102 :
					(i == 2 ? 103 : (i == 3 ? 104 : (i == 4 ? 105 : 0))))));

			final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.START;
			layoutParams.setMargins(0, 10, 0, 10);
			rg.addView(rb, i, layoutParams);

		}
		rg.setTag(Long.valueOf(surveyQuestionAggregation.getQuestion().getId()));
		rg.setOnCheckedChangeListener((radioGroup, checkedId) -> onOneToFiveChecked(radioGroup, checkedId));
		return cellLayout;
	}

	/**
	 * Builds a two-button page. The first button is tagged 1001 and labelled yes, the second is
	 * tagged 1000 and labelled no. The labels are French when the survey language is "FRANCAIS" or
	 * "fr", and English otherwise. Only the Integer tags decide the stored value.
	 */
	private ViewGroup createYesNoQuestion(
			final SurveyQuestionAggregation surveyQuestionAggregation, Survey survey) {
		ViewGroup cellLayout = (ViewGroup) this.getLayoutInflater()
				.inflate(R.layout.survey_q_single_choice, null);

		TextView tv = cellLayout.findViewById(R.id.question_description);

		tv.setText(surveyQuestionAggregation.getQuestion().getDescription());
		RadioGroup rg = cellLayout.findViewById(R.id.choice_variants);
		rg.setTag(Long.valueOf(surveyQuestionAggregation.getQuestion().getId()));

		for (int i = 0; i < 2; i++) {
			RadioButton rb = ((RadioButton) this.getLayoutInflater()
					.inflate(R.layout.survey_fragment_item_choice_variant, null));

			rb.setId(View.generateViewId());
			if (i == 0) {
				rb.setTag(Integer.valueOf(1001));
				if (("FRANCAIS".equals(survey.getLanguage())) || ("fr".equals(survey.getLanguage()))) {
					rb.setText("Oui");
				} else {
					rb.setText("Yes");
				}
			} else {
				rb.setTag(Integer.valueOf(1000));
				if (("FRANCAIS".equals(survey.getLanguage())) || ("fr".equals(survey.getLanguage()))) {
					rb.setText("Non");
				} else {
					rb.setText("No");
				}
			}

			final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.START;
			layoutParams.setMargins(0, 10, 0, 10);
			rg.addView(rb, i, layoutParams);
		}
		rg.setTag(Long.valueOf(surveyQuestionAggregation.getQuestion().getId()));
		rg.setOnCheckedChangeListener((radioGroup, checkedId) -> onYesNoChecked(radioGroup, checkedId));
		return cellLayout;
	}

	/**
	 * Sorts the questions, then each question's answer choices, in place by ascending sortOrder.
	 * Null entries, and questions without a question object, compare as equal. Collections.sort is
	 * stable, so items with equal sortOrder keep their received order. This must run before
	 * buildPages, which creates pages and buttons in list order.
	 */
	private void sortQuestions(SurveyAggregation surveyAggregation) {
		if ((surveyAggregation != null) && (surveyAggregation.getQuestions() != null)) {
			Collections.sort(surveyAggregation.getQuestions(), new Comparator() {
				public int compareQuestions(SurveyQuestionAggregation basket0,
						SurveyQuestionAggregation basket1) {
					if ((basket0 == null) || (basket1 == null)) {
						return 0;
					} else if ((basket0.getQuestion() == null)
							|| (basket1.getQuestion() == null)) {
						return 0;
					} else {
						return Integer.valueOf(basket0.getQuestion().getSortOrder())
								.compareTo(Integer.valueOf(basket1.getQuestion().getSortOrder()));
					}
				}

				@Override
				public int compare(Object b01, Object b02) {
					return compareQuestions((SurveyQuestionAggregation) b01, (SurveyQuestionAggregation) b02);
				}
			});

			for (SurveyQuestionAggregation surveyQuestionAggregation : surveyAggregation
					.getQuestions()) {
				// answer choices
				Collections.sort(surveyQuestionAggregation.getAnswerChoices(), new Comparator() {

					public int compareQuestions(SurveyAnswerChoice basket0,
							SurveyAnswerChoice basket1) {
						if ((basket0 == null) || (basket1 == null)) {
							return 0;
						} else {
							return Integer.valueOf(basket0.getSortOrder())
									.compareTo(Integer.valueOf(basket1.getSortOrder()));
						}
					}

					@Override
					public int compare(Object b01, Object b02) {
						return compareQuestions((SurveyAnswerChoice) b01, (SurveyAnswerChoice) b02);
					}
				});
			}
		}
	}

	/**
	 * Serves the prebuilt views from pages instead of creating them. instantiateItem attaches
	 * pages.get(position) and returns the view itself as the key, so isViewFromObject is an
	 * identity check. destroyItem only detaches the view, so the same view, with its checked
	 * state, is reattached when the user swipes back.
	 */
	public class SurveyPagerAdapter extends PagerAdapter {
		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			final ViewGroup cellLayout = (ViewGroup) SurveyContainerActivity.this.pages
					.get(position);
			collection.addView(cellLayout);
			return cellLayout;
		}

		@Override
		public int getCount() {
			return SurveyContainerActivity.this.pages.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
		}
	}
}
