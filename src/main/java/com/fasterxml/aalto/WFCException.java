package com.fasterxml.aalto;

import com.fasterxml.aalto.impl.StreamExceptionBase;

import javax.xml.stream.Location;

/**
 * Class used to indicate fatal well-formedness constraint violations
 * detected by parser.
 */
public class WFCException
    extends StreamExceptionBase
{
    /**
     * The location goes to the base class along with the message, marking where well-formedness
     * broke.
     */
    public WFCException(String message, Location loc){
        super(message, loc);
    }
}
