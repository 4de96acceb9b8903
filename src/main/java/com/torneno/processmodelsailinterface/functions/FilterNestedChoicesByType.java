package com.torneno.processmodelsailinterface.functions;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.cdt.value.NestedChoice;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prunes a nested-choice tree to the choices of one type and the parents that still lead to such a
 * choice.
 */
public class FilterNestedChoicesByType extends Function {
  private static final Logger LOG = LoggerFactory.getLogger(FilterNestedChoicesByType.class);
  public static final Id FN_ID = new Id(Domain.SYS, "startProcessSmartServiceNode_processModelSelection_filterNestedChoicesByType");
  private static final String[] KEYWORDS = {"nestedChoices", "typeFilter"};

  private static final int NUMBER_OF_PARAMETERS = 2;
  private static final int TYPE_FILTER_INDEX = 1;
  private static final int NESTED_CHOICES_INDEX = 0;

  public FilterNestedChoicesByType() {
    setKeywords(KEYWORDS);
  }

  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext appianScriptContext) throws ScriptException {
    super.check(value, NUMBER_OF_PARAMETERS, NUMBER_OF_PARAMETERS);

    // CDTs should be in a list of 1, but if they are null the inner list will also be null
    if (value[NESTED_CHOICES_INDEX].getValue() == null) {
      return Value.getNull();
    }

    List<NestedChoice> inputNestedChoices = NestedChoice.listOf(value[NESTED_CHOICES_INDEX]);
    // A list holding one null entry is treated the same as an empty list.
    if (inputNestedChoices.isEmpty() || (inputNestedChoices.size() == 1 && inputNestedChoices.get(0) == null)) {
      return Value.getNull();
    }

    long typeFilter = getTypeFilter(value);

    return Value.valueOf(appianScriptContext.getSession(),
            filterNestedChoices(inputNestedChoices, typeFilter));
  }

  private static long getTypeFilter(Value[] value) {
    // A missing or null typeFilter becomes -1, which means no filtering.
    long typeFilter = (value.length >= NUMBER_OF_PARAMETERS && value[TYPE_FILTER_INDEX].getValue() != null)
            ? Long.valueOf((Integer) value[TYPE_FILTER_INDEX].getValue()) : -1L;

    // Validating the typeId can throw an exception; log it and fall back to -1 (no filter)
    if (typeFilter >= 0L) {
      try {
        // An unknown type id is logged and also falls back to -1. The output is then unfiltered
        // instead of failing.
        typeFilter = Type.getType(Long.valueOf(typeFilter)).getTypeId();
      } catch (InvalidTypeException t) {
        LOG.error("Unable to find datatype with typeId [" + typeFilter + "]. Will continue to generate nested choices without filtering.", t);
        typeFilter = -1L;
      }
    }
    return typeFilter;
  }

  /**
   * Recurse through nested choices and check if a child will satisfy the filter, return the (filtered) list of nested choices
   * @param nestedChoices A list of {@link NestedChoice}s
   * @param typeFilter When non-negative, filter the types to only be this type. When negative (default of -1), represents no filter.
   * @return A list of valid {@link NestedChoice}s that either match the {@code typeFilter} or contain children that do.
   */
  private static List<NestedChoice> filterNestedChoices(List<NestedChoice> nestedChoices, Long typeFilter) {
    // The input NestedChoice objects are changed in place. Their child lists are replaced and
    // their selectable flag can be cleared.
    List<NestedChoice> result = new ArrayList<>();

    for (NestedChoice nestedChoice : nestedChoices) {
      if (nestedChoice.isHasChildren()) {
        // Children are filtered before the parent is tested. This is because addIfMatching keeps a
        // non-matching parent only if its filtered child list is non-empty. For example, with
        // filter 3, a type-7 parent with children of types 3 and 5 is kept with only the type-3
        // child.
        nestedChoice.setNestedChoices(filterNestedChoices(nestedChoice.getNestedChoices(), typeFilter));
      }
      addIfMatching(typeFilter, nestedChoice, result);
    }
    return result;
  }

  /**
   * A choice is kept when no filter is set, when its typeId equals the filter, or when a
   * descendant survived the filter.
   */
  private static void addIfMatching(Long typeFilter, NestedChoice nestedChoice, List<NestedChoice> nestedChoices) {
    // If the filter is set and this nestedChoice's typeId does not match the desired filter and has no children, exclude.
    if (typeFilter < 0L || typeFilter.longValue() == nestedChoice.getTypeId() || !nestedChoice.getNestedChoices().isEmpty()) {
      // A field-addressable parent that does not match the filter is kept only for its children and is not selectable
      if (Type.getType(Long.valueOf(nestedChoice.getTypeId())).isFieldAddressable() && nestedChoice.isHasChildren() &&
          typeFilter >= 0L && typeFilter.longValue() != nestedChoice.getTypeId()) {
        // With a filter set, a field-addressable parent whose own type differs is kept only as a
        // path to its children.
        nestedChoice.setSelectable(false);
      }
      nestedChoices.add(nestedChoice);
    }
  }
}
