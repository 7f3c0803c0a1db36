/*
 * Wraps a stax2 validation problem as an exception whose message adds the problem's location on a
 * second line when one is known.
 */
package com.fasterxml.aalto;

import javax.xml.stream.Location;

import org.codehaus.stax2.validation.XMLValidationException;
import org.codehaus.stax2.validation.XMLValidationProblem;

/**
 * Basic implementation of {@link org.codehaus.stax2.validation.XMLValidationException}
 * as thrown by {@link org.codehaus.stax2.validation.XMLValidator} instances.
 */
public class ValidationException
        extends XMLValidationException
{
    protected ValidationException(XMLValidationProblem problem,
            String msg)
    {
        super(problem, msg);
    }

    protected ValidationException(XMLValidationProblem problem,
            String msg, Location loc)
    {
        super(problem, msg, loc);
    }

    public static ValidationException create(XMLValidationProblem problem)
    {
        Location loc = problem.getLocation();
        // With no location, the two-argument constructor is used, so getLocation stays null and
        // getMessage falls back to the plain message.
        if (loc == null) {
            return new ValidationException(problem, problem.getMessage());
        }
        return new ValidationException(problem, problem.getMessage(), loc);
    }

    @Override
    public String getMessage()
    {
        String locDesc = getLocationDesc();
        if (locDesc == null) {
            return super.getMessage();
        }
        // Built from the problem's own message. For example, the message "bad attr" at location L
        // gives "bad attr\n at L".
        String msg = getValidationProblem().getMessage();
        // The extra 20 characters of capacity cover the newline and the " at " text.
        StringBuilder sb = new StringBuilder(msg.length() + locDesc.length() + 20);
        sb.append(msg);
        sb.append('\n');
        sb.append(" at ");
        sb.append(locDesc);
        return sb.toString();
    }

    @Override
    public String toString(){
        // Uses the location-extended message from getMessage.
        return getClass().getName()+": "+getMessage();
    }

    protected String getLocationDesc(){
        Location loc = getLocation();
        return (loc == null) ? null : loc.toString();
    }
}
