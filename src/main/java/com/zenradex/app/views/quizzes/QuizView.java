package com.zenradex.app.views.quizzes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zenradex.core.models.challenge.Challenge;

/**
 * Base of a view that shows one quiz and checks the answer given. check() reports 1 for a correct
 * answer and 0 for a wrong one through the Listener; -1 (time out) is reported by the caller.
 */
public abstract class QuizView extends LinearLayout {

    private Listener listener;
    private InputListener inputListener;
    private boolean allowEmptyAnswer;

    public QuizView(Context context) {
        super(context);
    }

    public QuizView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void setQuiz(Challenge quiz);

    /**
     * Seconds allowed for the current quiz.
     */
    public abstract int getTimeLimit();

    protected abstract boolean hasAnswer();

    protected abstract boolean isCorrect();

    /**
     * Without an answer nothing is reported unless empty answers are allowed; they count as wrong.
     */
    public void check() {
        if (!allowEmptyAnswer && !hasAnswer()) {
            return;
        }
        if (inputListener != null) {
            inputListener.onReleaseInput();
        }
        if (listener != null) {
            listener.onResult(isCorrect() ? 1 : 0);
        }
    }

    protected void requestInput(View receiver) {
        if (inputListener != null) {
            inputListener.onRequestInput(receiver);
        }
    }

    public void setAllowEmptyAnswer(boolean allowEmptyAnswer) {
        this.allowEmptyAnswer = allowEmptyAnswer;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public interface Listener {
        void onResult(int status);
    }

    public interface InputListener {
        void onRequestInput(View receiver);

        void onReleaseInput();
    }
}
