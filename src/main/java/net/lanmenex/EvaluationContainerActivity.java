/*
 * Shows an employee evaluation as a set of swipeable pages and posts the answers. onCreate starts
 * a background load, and whether it succeeds or fails, setupPager clears stored answers, sorts
 * questions and choices, builds an intro page plus one page per question, and attaches them to the
 * ViewPager. Listeners on each question page write EvaluationAnswer objects straight into the
 * shared aggregation field, replacing or editing its answer lists. The Next button moves through
 * the pages; on the last page it checks that every question has an answer, then submits the
 * aggregation on a worker thread and handles the reply back on the UI thread.
 */
package net.lanmenex;

import app.chat.SurveyStorage;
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
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.evaluation.Evaluation;
import net.lanmenex.common.bean.evaluation.EvaluationAnswer;
import net.lanmenex.common.bean.evaluation.EvaluationAnswerChoice;
import net.lanmenex.common.bean.evaluation.EvaluationEmployeeAggregation;
import net.lanmenex.common.bean.evaluation.EvaluationQuestionAggregation;
import net.lanmenex.common.bean.evaluation.EvaluationQuestionType;
import net.lanmenex.common.bean.evaluation.EvaluationType;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;

public class EvaluationContainerActivity extends BaseActivity {

    private final String logTag = getClass().getName();
    private ViewPager viewPager;
    private EvaluationPagerAdapter pagerAdapter;
    private LinearLayout dotsLayout;
    /**
     * Rebuilt from scratch by updateDots, one view per entry in pages.
     */
    private View[] dotViews;
    private Button nextButton;
    /**
     * Page views in pager order: index 0 is the intro or error page, then one page per question in
     * sorted order; the adapter and the dots both take their size from it.
     */
    private LinkedList pages;
    /**
     * Read in onCreate and stamped on every answer the listeners create.
     */
    private String employeeCode;
    /**
     * Loaded on a worker thread and null when loading failed; the answer listeners edit its
     * question answer lists in place, and validateAnswers and submitAnswers read them.
     */
    private EvaluationEmployeeAggregation aggregation;
    private String token;

    /**
     * Set once a save gets HTTP 200 from the server, and reported to the caller by onBackPressed.
     */
    private boolean refreshNeeded = false;

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            // The last page has index pages.size() - 1, the same point where onNextClicked stops
            // moving on and validates instead, so the label reads send exactly there.
            updateDots(position);
            if (position == pages.size() - 1) {
                nextButton.setText(getString(R.string.btn_send));
            } else {
                nextButton.setText(getString(R.string.btn_next));
            }
        }
    };

    /**
     * Recreates every dot on each call instead of toggling the previous one. All dots use the same
     * shape drawable, resolved against either the active or the inactive dot theme, so the
     * selected page's dot differs only through that theme.
     */
    private void updateDots(int pageNumber) {
        dotViews = new View[pages.size()];
        dotsLayout.removeAllViews();

        // add a dot for each page
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(26, 26);
        int colorsInactive = R.drawable.shape_circle_inactive;
        for (int i = 0; i < dotViews.length; i++) {
            dotViews[i] = new TextView(this);
            dotViews[i].setLayoutParams(params);

            ContextThemeWrapper themeWrapper;
            if (pageNumber == i) {
                themeWrapper = new ContextThemeWrapper(this, R.style.DotTextViewActive);
            } else {
                themeWrapper = new ContextThemeWrapper(this, R.style.DotTextView);
            }
            Drawable bg = ResourcesCompat.getDrawable(getResources(), colorsInactive, themeWrapper.getTheme());
            dotViews[i].setBackground(bg);

            dotsLayout.addView(dotViews[i]);
        }
    }

    /**
     * Clears the answers of every question.
     **/
    private void clearAnswers(EvaluationEmployeeAggregation aggregation) {

        // A null aggregation, left by a failed load, makes this a no-op.
        if (aggregation != null) {
            for (EvaluationQuestionAggregation questionAggregation : aggregation.getQuestions()) {
                // Empties each list in place, so validation then counts every question as
                // unanswered until it is answered again.
                questionAggregation.getAnswers().clear();
            }
        }
    }

    /**
     * Fills pages from scratch; the intro page always goes at index 0, so question pages start at
     * index 1.
     */
    private void buildPages(EvaluationEmployeeAggregation aggregation) {

        // no evaluation -> a single page with an error message
        if (aggregation == null) {

            // The error page offers no way forward, so the button is hidden.
            nextButton.setVisibility(View.GONE);

            pages = new LinkedList();

            ViewGroup page = (ViewGroup) getLayoutInflater().inflate(R.layout.evaluation_page, null);

            ((TextView) page.findViewById(R.id.title)).setText(R.string.evaluation_error_text);
            ((TextView) page.findViewById(R.id.description)).setText("");

            pages.add(0, page);
        } else { // evaluation available

            pages = new LinkedList();
            nextButton.setVisibility(View.VISIBLE);

            ViewGroup page = (ViewGroup) getLayoutInflater().inflate(R.layout.evaluation_page, null);

            ((TextView) page.findViewById(R.id.title)).setText(aggregation.getEvaluation().getTitle());
            ((TextView) page.findViewById(R.id.description)).setText(aggregation.getEvaluation().getDescription());

            pages.add(0, page);

            // Questions arrive here already sorted by setupPager, and a question whose type
            // matches none of the four branches gets no page.
            for (EvaluationQuestionAggregation questionAggregation : aggregation.getQuestions()) {

                if (questionAggregation.getQuestion().getType() == EvaluationQuestionType.YES_NO) {
                    ViewGroup questionView = createYesNoQuestionView(questionAggregation, aggregation.getEvaluation());
                    pages.add(questionView);
                } else if (questionAggregation.getQuestion().getType() == EvaluationQuestionType.CHECK_CHOICE) {
                    ViewGroup questionView = createCheckQuestionView(questionAggregation);
                    pages.add(questionView);
                } else if (questionAggregation.getQuestion().getType() == EvaluationQuestionType.RADIO_CHOICE) {
                    ViewGroup questionView = createRadioQuestionView(questionAggregation);
                    pages.add(questionView);
                } else if (questionAggregation.getQuestion().getType() == EvaluationQuestionType.ONE_TO_FIVE) {
                    ViewGroup questionView = createScaleQuestionView(questionAggregation);
                    pages.add(questionView);
                }
            }
        }
    }

    /**
     * Example: on page 2, an offset of 1 gives 3. There is no bounds check; the caller compares
     * the result against pages.size().
     */
    private int getRelativePage(int offset) {
        int currentItem = viewPager.getCurrentItem();
        return currentItem + offset;
    }

    private void onNextClicked(View v) {
        int possibleNextPageNumber = getRelativePage(1);
        // With an intro plus three question pages the size is 4, so from page 3 the candidate 4 is
        // out of range and the click validates, and may submit, instead of moving.
        if (possibleNextPageNumber < pages.size()) {
            viewPager.setCurrentItem(possibleNextPageNumber);
        } else {
            validateAnswers();
        }
    }

    private void onEvaluationsReady() {
        setupPager();
    }

    private void onEvaluationsUnavailable() {
        setupPager();
    }

    /**
     * Runs on the worker thread started by loadEvaluations, so the blocking exchange stays off the
     * UI thread. The progress dialog is dismissed whatever the outcome, and page building is
     * posted back with runOnUiThread because it touches views.
     */
    private void retrieveEvaluations(final AlertDialog progressDialog) {

        Log.d(logTag, "START retrieve evaluations");

        String lookupResource = "getEmployeeEvaluationOnDevice";

        LoadEvaluationsCallback callback = new LoadEvaluationsCallback(this);

        StringBuilder builder = new StringBuilder();
        builder.append(lookupResource).append("/");
        Log.d(logTag, "evaluations for " + builder.toString());
        ServerResponseJson<EvaluationEmployeeAggregation>
            response = exchangeWithServer(ConnectionParam.TimeoutType.READ, builder.toString(), callback, null);

        dismissDialog(progressDialog);

        // Success needs a response, HTTP 200 and the success flag together; anything else leaves
        // aggregation as it was (null on this first load), which makes setupPager build the error
        // page.
        if (response != null && response.getHttpCode() == 200 && response.isSuccess()) {
            // SUCCESS returned -> update dots and list of questions
            aggregation = response.getPayLoad().getData();
            // The field is written on this worker thread before the UI-thread callback that reads
            // it is posted.
            runOnUiThread(this::onEvaluationsReady);
        } else { // something went wrong -> show error page
            runOnUiThread(this::onEvaluationsUnavailable);
        }
    }

    /**
     * Runs on the UI thread, posted by saveAnswers. It returns early when the activity is
     * finishing, so no toast or navigation is attempted on it.
     */
    private void handleSaveResponse(final AlertDialog progressDialog, final ServerResponseJson<String> response, final EvaluationEmployeeAggregation aggregation,
                                    final WeakReference weakReference) {
        dismissDialog(progressDialog);

        if (isFinishing()) {
            return;
        }

        String html = "";

        // HTTP 200 alone marks a refresh as needed, even when the payload reports a failure below.
        if (response != null && response.getHttpCode() == 200) {
            // answers reached the server -> the caller has to refresh
            refreshNeeded = true;

            Log.d(logTag, "success: " + response.getPayLoad().getData());
            JSonResult<String> result = response.getPayLoad();

            if (response.isSuccess()) {

                // Only GENERIC evaluations record presence locally, and any exception there is
                // swallowed so the rest of the success path still runs.
                try {
                    String usernameStored = getUsername2();

                    if (aggregation.getEvaluation().getEvaluationType() == EvaluationType.GENERIC) {
                        SurveyStorage storage = new SurveyStorage();
                        storage.saveEvaluationPresence(false, new Date(), usernameStored, this);
                    }
                } catch (Exception e) {
                    // intentionally empty
                }

                clearAnswers(aggregation);

                // Sets a result on the activity held by the weak reference, then runs the back
                // handling, whose override below calls setResult again with code 1 and the refresh
                // extra.
                Toast.makeText(this.getBaseContext(), R.string.evaluation_submmited, Toast.LENGTH_SHORT).show();
                ((Activity) weakReference.get()).setResult(50050);
                ((Activity) weakReference.get()).onBackPressed();
            } else {
                // Refused by the server: the payload description is shown and the user stays on
                // the last page, free to press send again.
                Toast.makeText(this.getBaseContext(), result.getDescription(), Toast.LENGTH_LONG).show();
            }
        } else {
            // With no response at all, the code stays 0 and the HTML stays empty when the error is
            // logged and shown.
            int httpErrorCode = 0;
            if (response != null) {
                httpErrorCode = response.getHttpCode();
                html = response.getHtml();
            }
            logAndShowError("post evaluation answers ", httpErrorCode, html);
        }
    }

    /**
     * Runs on the submit worker thread, posts the whole aggregation including every answer list,
     * and hands the response to handleSaveResponse on the UI thread.
     */
    private void saveAnswers(final EvaluationEmployeeAggregation aggregation, final AlertDialog progressDialog, final WeakReference weakReference) {
        Log.d(logTag, "processing eval answers" + aggregation);

        SaveAnswersCallback callback = new SaveAnswersCallback(this);

        final String post = "saveEvaluationAnswersForEvaluationEmployeePortal";

        StringBuilder builder = new StringBuilder();
        builder.append(post).append("/");

        ServerResponseJson<String>
            response = exchangeWithServer(ConnectionParam.TimeoutType.WRITE, builder.toString(), callback, aggregation);

        runOnUiThread(() -> handleSaveResponse(progressDialog, response, aggregation, weakReference));
    }

    /**
     * Has the dialog button listener's (dialog, id) shape; id is ignored.
     */
    private static void closeDialog(final DialogInterface dialogInterface, final int id) {
        dialogInterface.dismiss();
    }

    private void showUnansweredDialog(final String message) {
        DialogBuilder builder = new DialogBuilder(this);
        builder.setTitle(R.string.missing_answers);
        builder.setMessage(message);

        builder.setPositiveButton(getResources().getString(R.string.btn_ok), (dialog, id) -> {
            closeDialog(dialog, id);
        });

        // Skips showing when the activity is finishing, since the dialog needs a live window.
        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * Listener for RADIO_CHOICE pages. The group tag holds the question id and each button tag
     * holds the chosen choice id, both boxed Long values set in createRadioQuestionView. A linear
     * search finds the question, and its answers are replaced by a new list holding one answer
     * whose value is the choice id as text.
     */
    private void onSingleChoiceChanged(final RadioGroup radioGroup, int checkedId) {
        int radioButtonId = radioGroup.getCheckedRadioButtonId();
        RadioButton button = radioGroup.findViewById(radioButtonId);
        final long choiceId = (Long) button.getTag();
        final long questionId = (Long) radioGroup.getTag();

        for (EvaluationQuestionAggregation questionAggregation : aggregation.getQuestions()) {

            if (questionId == questionAggregation.getQuestion().getId()) {
                questionAggregation.setAnswers(new ArrayList<>());
                EvaluationAnswer answer = new EvaluationAnswer();
                answer.setEvaluationQuestionId(questionAggregation.getQuestion().getId());
                answer.setValue(String.valueOf(choiceId));
                answer.setEmployeeId(employeeCode);
                questionAggregation.getAnswers().add(answer);
                break;
            }
        }

    }

    /**
     * Listener for CHECK_CHOICE pages, so several answers can coexist. Checking a box appends one
     * answer whose value is the choice id; unchecking removes the first answer with that value and
     * returns. Example: check 7, check 9, then uncheck 7 leaves a single answer with value "9".
     */
    private void onCheckChoiceChanged(final long questionId, final CompoundButton compoundButton, boolean checked) {

        for (EvaluationQuestionAggregation questionAggregation : aggregation.getQuestions()) {

            if (questionId == questionAggregation.getQuestion().getId()) {
                // Guards against a null list before the first add or remove.
                if (questionAggregation.getAnswers() == null) {
                    questionAggregation.setAnswers(new ArrayList<>());
                }
                final long choiceId = (Long) compoundButton.getTag();

                if (!checked) {
                    String valueStr = String.valueOf(choiceId);
                    Iterator<EvaluationAnswer> iterator = questionAggregation.getAnswers().iterator();
                    while (iterator.hasNext()) {
                        EvaluationAnswer tmpAnswer = iterator.next();
                        if (valueStr.equals(tmpAnswer.getValue())) {
                            iterator.remove();
                            break;
                        }
                    }
                    return;
                }

                EvaluationAnswer answer = new EvaluationAnswer();
                answer.setEvaluationQuestionId(questionAggregation.getQuestion().getId());
                answer.setEmployeeId(employeeCode);
                answer.setValue(String.valueOf(choiceId));
                questionAggregation.getAnswers().add(answer);
                break;
            }
        }
    }

    /**
     * Listener for ONE_TO_FIVE pages. Button tags are the boxed Integers 101 to 105 set in
     * createScaleQuestionView, and they map back to "1" to "5"; for example, the third button, tag
     * 103, stores "3". Any earlier answer is replaced.
     */
    private void onScaleChanged(final RadioGroup radioGroup, int checkedId) {
        int radioButtonId = radioGroup.getCheckedRadioButtonId();
        RadioButton button = radioGroup.findViewById(radioButtonId);
        final int choiceId = (Integer) button.getTag();
        final long questionId = (Long) radioGroup.getTag();

        for (EvaluationQuestionAggregation questionAggregation : aggregation.getQuestions()) {

            if (questionId == questionAggregation.getQuestion().getId()) {
                questionAggregation.setAnswers(new ArrayList<>());
                EvaluationAnswer answer = new EvaluationAnswer();
                answer.setEvaluationQuestionId(questionAggregation.getQuestion().getId());

                answer.setEmployeeId(employeeCode);
                if (choiceId == 101) {
                    answer.setValue("1");
                } else if (choiceId == 102) {
                    answer.setValue("2");
                } else if (choiceId == 103) {
                    answer.setValue("3");
                } else if (choiceId == 104) {
                    answer.setValue("4");
                } else if (choiceId == 105) {
                    answer.setValue("5");
                }

                questionAggregation.getAnswers().add(answer);
                break;
            }
        }
    }

    /**
     * Listener for YES_NO pages: tag 1001, the first button, becomes "YES" and tag 1000 becomes
     * "NO", replacing any earlier answer.
     */
    private void onYesNoChanged(final RadioGroup radioGroup, int checkedId) {
        int radioButtonId = radioGroup.getCheckedRadioButtonId();
        RadioButton button = radioGroup.findViewById(radioButtonId);
        final int choiceId = (Integer) button.getTag();
        final long questionId = (Long) radioGroup.getTag();

        for (EvaluationQuestionAggregation questionAggregation : aggregation.getQuestions()) {

            if (questionId == questionAggregation.getQuestion().getId()) {
                questionAggregation.setAnswers(new ArrayList<>());
                EvaluationAnswer answer = new EvaluationAnswer();
                answer.setEvaluationQuestionId(questionAggregation.getQuestion().getId());

                answer.setEmployeeId(employeeCode);
                if (choiceId == 1000) {
                    answer.setValue("NO");
                } else if (choiceId == 1001) {
                    answer.setValue("YES");
                }
                questionAggregation.getAnswers().add(answer);
                break;
            }
        }
    }

    /**
     * Orders questions by ascending sortOrder. Null entries and null questions compare as equal,
     * so Collections.sort, which is stable, leaves them in their existing relative order.
     */
    private static int compareQuestions(final EvaluationQuestionAggregation o1, final EvaluationQuestionAggregation o2) {
        if (o1 == null || o2 == null || o1.getQuestion() == null || o2.getQuestion() == null) {
            return 0;
        }
        return Integer.valueOf(o1.getQuestion().getSortOrder()).compareTo(o2.getQuestion().getSortOrder());
    }

    /**
     * Same ascending sortOrder rule for answer choices, with null choices treated as equal.
     */
    private static int compareChoices(final EvaluationAnswerChoice o1, final EvaluationAnswerChoice o2) {
        if (o1 == null || o2 == null) {
            return 0;
        }
        return Integer.valueOf(o1.getSortOrder()).compareTo(o2.getSortOrder());
    }

    /**
     * The common end point for both load outcomes. Clearing and sorting run before buildPages so
     * pages start unanswered and follow sortOrder; both do nothing for a null aggregation, which
     * produces the single error page. The adapter is created only after pages exists because
     * getCount reads it.
     */
    private void setupPager() {

        clearAnswers(aggregation);

        sortQuestions(aggregation); // before building pages

        buildPages(aggregation);

        updateDots(0);

        pagerAdapter = new EvaluationPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        nextButton.setOnClickListener(this::onNextClicked);
    }

    /**
     * A weak reference to this activity travels with the task. A new single-thread executor runs
     * saveAnswers, and shutdown right after queuing lets that task finish, after which the thread
     * ends.
     */
    private void submitAnswers(final EvaluationEmployeeAggregation aggregation) {
        final WeakReference weakReference = new WeakReference<>(this);
        final AlertDialog progressDialog = createProgressDialogWithCancel(R.string.evaluation_submitting, false);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            saveAnswers(aggregation, progressDialog, weakReference);
        });
        executor.shutdown();
    }

    /**
     * Counts questions whose answer list is null or empty and remembers the description of the
     * first such question. A count of zero submits; otherwise a dialog names that first question
     * and, when more are missing, how many others remain. For example, three unanswered questions
     * give the first description and 2.
     */
    private void validateAnswers() {

        logAnswers(aggregation);// logging

        Log.d(logTag, "there are " + aggregation.getQuestions().size() + "  questions");

        int countNotAnswered = 0;
        String questionNumNotAnswered = null;

        Iterator<EvaluationQuestionAggregation> questionIterator = aggregation.getQuestions().iterator();
        while (questionIterator.hasNext()) {
            EvaluationQuestionAggregation tmpQuestion = questionIterator.next();

            if (tmpQuestion.getAnswers() != null && !tmpQuestion.getAnswers().isEmpty()) {
                continue;
            } else {
                countNotAnswered = countNotAnswered + 1;
                if (countNotAnswered == 1) {
                    questionNumNotAnswered = tmpQuestion.getQuestion().getDescription();
                }
            }
        }

        Log.d(logTag, "unanswered count " + countNotAnswered);

        if (countNotAnswered == 0) { // everyone is answered
            // after all questions are answered then upload to server
            submitAnswers(aggregation);
        } else {

            String message = null;

            if (countNotAnswered == 1) {
                message = getApplicationContext().getString(R.string.evaluation_one_q_not_answered, questionNumNotAnswered);
            } else {
                message = getApplicationContext().getString(R.string.evaluation_n_q_not_answered, questionNumNotAnswered, (countNotAnswered - 1));
            }

            String finalMessage = message;

            // The dialog is posted to the main looper, so it appears after the current click
            // handling returns.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> showUnansweredDialog(finalMessage));
        }
    }

    @Override
    protected int getTitleResId() {
        return 0;
    }

    /**
     * Builds a RADIO_CHOICE page. The group tag carries the question id, and each button carries
     * its choice id and gets a generated view id so the RadioGroup can track which button is
     * checked. Buttons are added in the choice order already sorted by sortQuestions.
     */
    private ViewGroup createRadioQuestionView(EvaluationQuestionAggregation question) {

        ViewGroup page = (ViewGroup) getLayoutInflater().inflate(R.layout.evaluation_single_choice, null);

        ((TextView) page.findViewById(R.id.question)).setText(question.getQuestion().getDescription());

        RadioGroup theContainer = page.findViewById(R.id.answerContainer);
        theContainer.setTag(question.getQuestion().getId()); // set the question id on the answer radiogroup

        for (int i = 0, c = question.getAnswerChoices().size(); i < c; i++) {
            RadioButton button = null;
            button = (RadioButton) getLayoutInflater().inflate(R.layout.evaluation_radio_answer, null);
            button.setId(View.generateViewId());
            EvaluationAnswerChoice answerChoice = question.getAnswerChoices().get(i);
            button.setText(answerChoice.getChoice());
            button.setTag(answerChoice.getId()); // set the answer tag on the answer button

            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.START;
            params.setMargins(0, 10, 0, 10);
            theContainer.addView(button, i, params);
        }

        theContainer.setOnCheckedChangeListener((radioGroup, i) -> onSingleChoiceChanged(radioGroup, i));

        return page;
    }

    /**
     * Builds a CHECK_CHOICE page with one check box per choice. Each box's listener captures the
     * question id directly, and each box's tag holds its choice id.
     */
    private ViewGroup createCheckQuestionView(EvaluationQuestionAggregation question) {

        ViewGroup page = (ViewGroup) getLayoutInflater().inflate(R.layout.evaluation_multiple_choice, null);

        ((TextView) page.findViewById(R.id.question)).setText(question.getQuestion().getDescription());

        LinearLayout optionsContainer = page.findViewById(R.id.answerContainer);

        // Clears whatever the layout supplies, so only the generated boxes remain.
        optionsContainer.removeAllViews();

        final long questionId = question.getQuestion().getId();
        optionsContainer.setTag(questionId);

        for (int i = 0, c = question.getAnswerChoices().size(); i < c; i++) {

            CheckBox chk_tmp = null;
            chk_tmp = (CheckBox) getLayoutInflater().inflate(R.layout.evaluation_checkbox, null);
            EvaluationAnswerChoice answerChoice = question.getAnswerChoices().get(i);
            chk_tmp.setText(answerChoice.getChoice());
            chk_tmp.setTag(answerChoice.getId());

            chk_tmp.setOnCheckedChangeListener((compoundButton, b) -> onCheckChoiceChanged(questionId, compoundButton, b));

            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.START;
            params.setMargins(0, 10, 0, 10);
            optionsContainer.addView(chk_tmp, i, params);
        }

        return page;
    }

    /**
     * Builds a fixed five-button ONE_TO_FIVE page labelled 1 to 5, with button i tagged 101 + i,
     * the values onScaleChanged maps back to.
     */
    private ViewGroup createScaleQuestionView(EvaluationQuestionAggregation question) {

        ViewGroup page = (ViewGroup) getLayoutInflater().inflate(R.layout.evaluation_single_choice, null);

        ((TextView) page.findViewById(R.id.question)).setText(question.getQuestion().getDescription());

        RadioGroup theContainer = page.findViewById(R.id.answerContainer);
        theContainer.setTag(question.getQuestion().getId()); // set the question id on the answer radiogroup

        for (int i = 0; i < 5; i++) {
            RadioButton button = null;
            button = (RadioButton) getLayoutInflater().inflate(R.layout.evaluation_radio_answer, null);
            button.setText(String.valueOf(i + 1));
            button.setId(View.generateViewId());
            // set the answer id tag on the answer button
            if (i == 0) {
                button.setTag(101);
            } else if (i == 1) {
                button.setTag(102);
            } else if (i == 2) {
                button.setTag(103);
            } else if (i == 3) {
                button.setTag(104);
            } else if (i == 4) {
                button.setTag(105);
            }
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.START;
            params.setMargins(0, 10, 0, 10);
            theContainer.addView(button, i, params);
        }
        theContainer.setTag(question.getQuestion().getId());
        theContainer.setOnCheckedChangeListener((radioGroup, i) -> onScaleChanged(radioGroup, i));

        return page;
    }

    /**
     * Builds a two-button YES_NO page: the first button is tagged 1001 and labelled yes, the
     * second is tagged 1000 and labelled no. Labels are French when the evaluation language is
     * "FRANCAIS" or "fr", and English otherwise.
     */
    private ViewGroup createYesNoQuestionView(EvaluationQuestionAggregation question, Evaluation evaluation) {

        ViewGroup page = (ViewGroup) getLayoutInflater().inflate(R.layout.evaluation_single_choice, null);

        ((TextView) page.findViewById(R.id.question)).setText(question.getQuestion().getDescription());

        RadioGroup theContainer = page.findViewById(R.id.answerContainer);
        theContainer.setTag(question.getQuestion().getId()); // set the question id on the answer radiogroup

        for (int i = 0; i < 2; i++) {
            RadioButton button = null;
            button = (RadioButton) getLayoutInflater().inflate(R.layout.evaluation_radio_answer, null);

            button.setId(View.generateViewId());

            if (i == 0) {
                button.setTag(1001);
                if ("FRANCAIS".equals(evaluation.getLanguage()) || "fr".equals(evaluation.getLanguage())) {
                    button.setText("Oui");
                } else {
                    button.setText("Yes");
                }
            } else {
                button.setTag(1000);
                if ("FRANCAIS".equals(evaluation.getLanguage()) || "fr".equals(evaluation.getLanguage())) {
                    button.setText("Non");
                } else {
                    button.setText("No");
                }
            }

            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.START;
            params.setMargins(0, 10, 0, 10);
            theContainer.addView(button, i, params);
        }
        theContainer.setTag(question.getQuestion().getId());
        theContainer.setOnCheckedChangeListener((radioGroup, i) -> onYesNoChanged(radioGroup, i));

        return page;
    }

    /**
     * Sorts the questions, then each question's choices, in place by sortOrder; the choice order
     * sets the button order on the radio and check pages.
     */
    private void sortQuestions(EvaluationEmployeeAggregation aggregation) {
        // sort only if there are questions
        if (aggregation == null || aggregation.getQuestions() == null) {
            return;
        }
        Collections.sort(aggregation.getQuestions(), (o1, o2) -> compareQuestions(o1, o2));
        for (EvaluationQuestionAggregation questionAggregation : aggregation.getQuestions()) {
            Collections.sort(questionAggregation.getAnswerChoices(), (o1, o2) -> compareChoices(o1, o2));
        }
    }

    /**
     * Always reports result code 1 with the refresh-needed flag, so the caller learns whether any
     * save reached the server.
     */
    @Override
    public void onBackPressed() {
        Log.d(logTag, "onBackPressed");

        Intent intent = new Intent();
        intent.putExtra("refresh-needed", refreshNeeded);

        setResult(1, intent);
        super.onBackPressed();
    }

    /**
     * Logs the current answers for debugging. YES_NO and ONE_TO_FIVE values are logged as stored;
     * choice answers are parsed back to ids and logged with the matching choice text, and the
     * counter advances only on a match.
     */
    private void logAnswers(EvaluationEmployeeAggregation aggregation) {
        for (EvaluationQuestionAggregation questionAggregation : aggregation.getQuestions()) {

            Log.d(logTag, "Q: " + questionAggregation.getQuestion().getDescription());

            EvaluationQuestionType questionType = questionAggregation.getQuestion().getType();

            if (questionType == EvaluationQuestionType.YES_NO || questionType == EvaluationQuestionType.ONE_TO_FIVE) {
                int count = 1;

                for (EvaluationAnswer evaluationAnswer : questionAggregation.getAnswers()) {
                    Log.d(logTag, "A #" + count + ": " + evaluationAnswer.getValue());
                    count = count + 1;
                }
            } else if (questionType == EvaluationQuestionType.RADIO_CHOICE || questionType == EvaluationQuestionType.CHECK_CHOICE) {
                int count = 1;
                for (EvaluationAnswer evaluationAnswer : questionAggregation.getAnswers()) {

                    long answerId = Long.parseLong(evaluationAnswer.getValue());

                    // search the corresponding answer choice by id
                    for (EvaluationAnswerChoice choice : questionAggregation.getAnswerChoices()) {
                        if (answerId == choice.getId()) {
                            Log.d(logTag, "A #" + count + ": " + choice.getChoice() + " id:" + answerId);
                            count++;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the loading dialog and runs retrieveEvaluations on a new single-thread executor;
     * synchronized covers only this setup, not the retrieval, which continues after the method
     * returns.
     */
    public synchronized void loadEvaluations() {

        final AlertDialog progressDialog = createProgressDialog(R.string.evaluation_loading);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            retrieveEvaluations(progressDialog);
        });
        executor.shutdown();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluation_container);
        viewPager = findViewById(R.id.viewPager);
        dotsLayout = findViewById(R.id.dotsLayout);
        nextButton = findViewById(R.id.btn_next);

        // Every answer the listeners create needs the employee code, so it is read here before
        // loading starts.
        employeeCode = getUserAggregation().getUser().getEmployeeCode();
        token = getUsername2();

        Bundle rcvData = getIntent().getExtras();
        if (rcvData != null) {
            if (rcvData.containsKey("element")) {
            }
        }

        loadEvaluations();
    }

    /**
     * Serves the prebuilt views in pages rather than inflating them on demand; destroyItem only
     * detaches a view, which stays in pages to be added again later.
     */
    public class EvaluationPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup page = (ViewGroup) pages.get(position);
            container.addView(page);

            return page;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so an identity check is enough.
            return view == object;
        }
    }
}
