package com.eldelia.UtopiaGL;

/**
 * Checked exception carrying only a message.
 */
class CancelRequestException extends Exception
{
    //-----------------------------------------------------------------------------------------------------------------------
    /**
     * Constructs the exception with the given message.
     */
    CancelRequestException(String string)
    {
        super(string);
    }
}
