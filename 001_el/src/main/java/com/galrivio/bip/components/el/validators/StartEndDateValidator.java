/*
 * Class-level constraint validator that reads two String properties, named by the StartEndDate
 * annotation, through BeanWrapperImpl. Blank values default to the start or end of today, both are
 * parsed with one fixed pattern, and the object passes only when start is strictly before end.
 */
package com.galrivio.bip.components.el.validators;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.BeanWrapperImpl;

public class StartEndDateValidator implements ConstraintValidator<StartEndDate, Object> {

    private String startDate;
    private String endDate;
    /**
     * The milliseconds are mandatory and the Z is a literal, so no zone conversion happens and a
     * value without three fraction digits fails to parse.
     */
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    @Override
    public void initialize(StartEndDate constraintAnnotation) {
        startDate = constraintAnnotation.startDate();
        endDate = constraintAnnotation.endDate();
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {
        // The named property must hold a String, because its value is cast directly.
        String startDateValue = (String) new BeanWrapperImpl(value).getPropertyValue(startDate);
        if (startDateValue == null || startDateValue.isBlank()) {
            // LocalDate.toString gives yyyy-MM-dd, so the appended suffix produces text the
            // formatter accepts.
            startDateValue = LocalDate.now() +"T00:00:00.000Z";
        }
        String endDateValue = (String) new BeanWrapperImpl(value).getPropertyValue(endDate);
        if (endDateValue == null || endDateValue.isBlank()) {
            endDateValue = LocalDate.now() +"T23:59:59.999Z";
        }

        LocalDateTime start = null;
        LocalDateTime end = null;

        try {
            start = LocalDateTime.parse(startDateValue,formatter  );
        } catch (Exception e) {
            // Replaces the default message; if both parses fail, two violations are added.
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate("Invalid start Date")
                    .addConstraintViolation();

        }



        try {
            end = LocalDateTime.parse(endDateValue,formatter );
        } catch (Exception e) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate("Invalid end Date")
                    .addConstraintViolation();

        }

        if (start == null || end == null)
            return false;
        // The comparison is strict, so equal bounds fail, while two blanks give 00:00:00.000 to
        // 23:59:59.999 and pass.
        return start.isBefore(end);
    }
}
