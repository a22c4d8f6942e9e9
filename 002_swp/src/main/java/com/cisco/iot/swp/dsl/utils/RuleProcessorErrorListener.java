package com.cisco.iot.swp.dsl.utils;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.misc.ParseCancellationException;

/**
 * Turns the first syntax error of the lexer or parser into a ParseCancellationException, which
 * RuleProcessor.getRuleTree reports as a RuleProcessorException.
 */
public class RuleProcessorErrorListener extends BaseErrorListener {

    public static final RuleProcessorErrorListener INSTANCE = new RuleProcessorErrorListener();

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
                            String msg, RecognitionException e) {
        throw new ParseCancellationException("line " + line + ":" + charPositionInLine + " " + msg);
    }
}
