/*
 * Event report payload built with a builder; Jackson omits a null errorCause or validation, while
 * success is always written.
 */
package com.valdador.autoupdate.server.client.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.valdador.autoupdate.patch.plusworkflow.ValidationResult;

import lombok.Builder;
import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@Builder
public class EventData {
    
    private boolean success;
    private String errorCause;
    private ValidationResult validation;

}
