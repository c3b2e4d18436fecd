/*
 * Gates bean creation on the edition. The nested condition reads the annotation's community flag
 * and checks whether it agrees with the Environment's edition property being "community".
 */
package com.telralix.nexus.bootstrap.entrypoint.conditional;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Creates the component only in the matching edition: with community = true only when the host's
 * Environment property "edition" is "community".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Conditional(ConditionalOnEdition.EditionCondition.class)
public @interface ConditionalOnEdition
{
  String EDITION_PROPERTY = "edition";

  boolean community();

  class EditionCondition
      implements Condition
  {
    @Override
    public boolean matches(final ConditionContext context, final AnnotatedTypeMetadata metadata) {
      // The attribute has no default, so every use of the annotation must set it.
      boolean community = (Boolean) metadata.getAnnotationAttributes(ConditionalOnEdition.class.getName()).get("community");
      // Both sides are booleans, so this is an equality test. A true flag matches only
      // "community". A false flag matches any other edition, and also a missing property, because
      // "community".equals(null) is false.
      return community == "community".equals(context.getEnvironment().getProperty(EDITION_PROPERTY));
    }
  }
}
