/*
 * One quiz question: an id, the question text, four option strings and the correct answer as an
 * Enums.quizAnswers value. Every field is public and also has a getter and setter with no checks,
 * so any option may be null and nothing ties correctAnswer to a filled-in option.
 */
package co.raldalin.app.datamodels;

public class QuizQuestion {
    public int questionId;
    public String question, optionA, optionB, optionC, optionD;
    public Enums.quizAnswers correctAnswer;

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getOptionA() {
        return optionA;
    }

    public void setOptionA(String optionA) {
        this.optionA = optionA;
    }

    public String getOptionB() {
        return optionB;
    }

    public void setOptionB(String optionB) {
        this.optionB = optionB;
    }

    public String getOptionC() {
        return optionC;
    }

    public void setOptionC(String optionC) {
        this.optionC = optionC;
    }

    public String getOptionD() {
        return optionD;
    }

    public void setOptionD(String optionD) {
        this.optionD = optionD;
    }

    public Enums.quizAnswers getCorrectAnswer() {
        return correctAnswer;
    }

    public void setCorrectAnswer(Enums.quizAnswers correctAnswer) {
        this.correctAnswer = correctAnswer;
    }
}
