/*
 * Creates four expression functions as Spring beans and publishes them together through one
 * FunctionSupplier, keyed by each function's FN_ID. Spring builds the function beans from the
 * no-argument factory methods and then passes them into the supplier method as parameters.
 */
package com.torneno.processmodelsailinterface;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.processmodelsailinterface.functions.FilterNestedChoicesByType;
import com.torneno.processmodelsailinterface.functions.FindLabelForProcessParameterDropdown;
import com.torneno.processmodelsailinterface.functions.FindTypeForPickerNestedChoicesSelectedId;
import com.torneno.processmodelsailinterface.functions.GenerateNestedChoicesFromTypeInfo;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ProcessModelSailInterfaceSpringConfig {

  /**
   * The parameters are the beans made by the factory methods below, so the supplier registers
   * those same instances rather than new copies.
   */
  @Bean
  public FunctionSupplier processModelSailInterfaceFunctions(GenerateNestedChoicesFromTypeInfo generateNestedChoicesFromTypeInfo,
                                                             FindLabelForProcessParameterDropdown findLabelForProcessParameterDropdown,
                                                             FindTypeForPickerNestedChoicesSelectedId findTypeForPickerNestedChoicesSelectedId,
                                                             FilterNestedChoicesByType filterNestedChoicesByType
  ) {
    // Guava's builder throws on duplicate keys when build() runs, so two functions sharing an
    // FN_ID would make context startup fail.
    ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
            .put(GenerateNestedChoicesFromTypeInfo.FN_ID, generateNestedChoicesFromTypeInfo)
            .put(FindLabelForProcessParameterDropdown.FN_ID, findLabelForProcessParameterDropdown)
            .put(FindTypeForPickerNestedChoicesSelectedId.FN_ID, findTypeForPickerNestedChoicesSelectedId)
            .put(FilterNestedChoicesByType.FN_ID, filterNestedChoicesByType)
            .build();
    // The supplier receives the finished, unmodifiable map, in which each Id resolves to exactly
    // one function instance.
    return new FunctionSupplier(functions);
  }

  /**
   * Each function's constructor only sets its keyword names, so these beans need no dependencies.
   */
  @Bean
  public GenerateNestedChoicesFromTypeInfo generateNestedChoicesFromTypeInfo() {
    return new GenerateNestedChoicesFromTypeInfo();
  }

  @Bean
  public FindLabelForProcessParameterDropdown findLabelForProcessParameterDropdown() {
    return new FindLabelForProcessParameterDropdown();
  }

  @Bean
  public FindTypeForPickerNestedChoicesSelectedId findTypeForPickerNestedChoicesSelectedId() {
    return new FindTypeForPickerNestedChoicesSelectedId();
  }

  @Bean
  public FilterNestedChoicesByType filterNestedChoicesByType() {
    return new FilterNestedChoicesByType();
  }
}
