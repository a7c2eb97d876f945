/*
 * Builds the answer UI for one Challenge: an EditText for a text question, otherwise one
 * RadioButton for each answer. hasAnswer and isCorrect read the current state of that UI;
 * QuizView.check() calls them and reports the result. The time limit also depends on the question
 * type.
 */
package com.zenradex.app.views.quizzes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenradex.app.R;
import com.zenradex.core.models.challenge.Challenge;

import java.util.List;

/**
 * Shows a duel question by its kind: a list of answers to pick one from, or a field to type the
 * answer in.
 */
public class QuizSelector extends QuizView {

    /**
     * Seconds for a multiple-choice question; a typed answer gets TEXT_TIME_LIMIT.
     */
    private static final int CHOICE_TIME_LIMIT = 20;
    private static final int TEXT_TIME_LIMIT = 30;

    private TextView question;
    private RadioGroup choices;
    private EditText input;
    private Challenge quiz;

    public QuizSelector(Context context) {
        // Delegates so that both constructors inflate and look up the same views.
        this(context, null);
    }

    public QuizSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_quiz_selector, this);
        question = (TextView) findViewById(R.id.quiz_question);
        choices = (RadioGroup) findViewById(R.id.quiz_choices);
        input = (EditText) findViewById(R.id.quiz_input);
    }

    @Override
    public void setQuiz(Challenge quiz) {
        this.quiz = quiz;
        question.setText(quiz.getQuestion());
        // Removes the previous question's buttons and typed text before the new question is built.
        choices.removeAllViews();
        input.setText("");
        if (isTextQuiz()) {
            choices.setVisibility(View.GONE);
            input.setVisibility(View.VISIBLE);
            input.requestFocus();
            // Hands the field to the InputListener set on the base class, if there is one.
            requestInput(input);
        } else {
            input.setVisibility(View.GONE);
            choices.setVisibility(View.VISIBLE);
            List<Challenge.Answer> answers = quiz.getAnswers();
            for (int i = 0; i < answers.size(); i++) {
                RadioButton button = new RadioButton(getContext());
                // Ids start at 1, so in isCorrect, checked id - 1 is the answer's index: the third
                // answer has id 3 and index 2. With nothing checked the id is -1, which gives
                // index -2 and fails the range check.
                button.setId(i + 1);
                button.setText(answers.get(i).getText());
                choices.addView(button);
            }
        }
    }

    @Override
    public int getTimeLimit() {
        return isTextQuiz() ? TEXT_TIME_LIMIT : CHOICE_TIME_LIMIT;
    }

    @Override
    protected boolean hasAnswer() {
        if (isTextQuiz()) {
            // An answer made only of spaces does not count as given.
            return input.getText().toString().trim().length() > 0;
        }
        return choices.getCheckedRadioButtonId() != -1;
    }

    @Override
    protected boolean isCorrect() {
        // Without a question, every answer is wrong.
        if (quiz == null) {
            return false;
        }
        List<Challenge.Answer> answers = quiz.getAnswers();
        if (isTextQuiz()) {
            String given = input.getText().toString().trim();
            for (Challenge.Answer answer : answers) {
                // Any answer marked correct can match. Both sides are trimmed and case is ignored,
                // so " Java " matches "java".
                if (answer.isCorrect() && answer.getText().trim().equalsIgnoreCase(given)) {
                    return true;
                }
            }
            return false;
        }
        int index = choices.getCheckedRadioButtonId() - 1;
        return index >= 0 && index < answers.size() && answers.get(index).isCorrect();
    }

    private boolean isTextQuiz() {
        // With no question set, the view acts as multiple choice, so the time limit is 20 seconds.
        return quiz != null && quiz.getType() == Challenge.TYPE_TEXT;
    }
}
