package com.galrivio.bip.components.el.validators;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Class-level check that the bean's start date property comes strictly before its end date
 * property. Both properties are named on the annotation and hold "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
 * strings.
 */
@Constraint(validatedBy = StartEndDateValidator.class)
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface StartEndDate {

    /**
     * Also used when the two dates are equal, because start must be strictly earlier.
     */
    String message() default "End date should be after start date.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * Name of the start date property.
     */
    String startDate();

    /**
     * Name of the end date property.
     */
    String endDate();

    /**
     * Container that lets the constraint be repeated on one class for different property pairs.
     */
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    @interface List {
        StartEndDate[] value();
    }
}
