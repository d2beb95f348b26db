// Stand-in for MapLibre's Android map API (org.maplibre.android.*): the renderer needs native
// libraries and is not rebuilt here. Only the members the project calls. An expression keeps its
// JSON form (toString) and evaluates the operators used as filters against one feature.
package org.maplibre.android.style.expressions

import org.json.JSONArray
import org.maplibre.geojson.Feature

/**
 * MapLibre's Android Expression only builds the expression and leaves evaluation to its native
 * renderer, but this stub adds evaluate, which handles only get, has, !, ==, geometry-type and
 * zoom and throws UnsupportedOperationException for any other operator, including match, step and
 * interpolate.
 */
open class Expression(private val operator: String, private vararg val arguments: Expression) {

    /** The expression as MapLibre's JSON array: operator first, then the arguments. */
    open fun toArray(): Array<Any?> = (listOf<Any?>(operator) + arguments.map { it.toValue() }).toTypedArray()

    internal open fun toValue(): Any? = toArray()

    override fun toString(): String = json(toValue())

    /** Value of this expression for [feature] at [zoom]; only the filter operators are known. */
    open fun evaluate(feature: Feature, zoom: Double): Any? = when (operator) {
        "get" -> feature.getProperty(arguments[0].evaluate(feature, zoom) as String)
            ?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { p ->
                when {
                    p.isBoolean -> p.asBoolean
                    p.isNumber -> p.asDouble
                    else -> p.asString
                }
            }
        "has" -> feature.hasProperty(arguments[0].evaluate(feature, zoom) as String)
        "!" -> arguments[0].evaluate(feature, zoom) != true
        "==" -> same(arguments[0].evaluate(feature, zoom), arguments[1].evaluate(feature, zoom))
        "geometry-type" -> feature.geometry()?.type()
        "zoom" -> zoom
        else -> throw UnsupportedOperationException("stand-in cannot evaluate \"$operator\"")
    }

    class ExpressionLiteral(private val literal: Any) : Expression("literal") {
        override fun toValue(): Any? = literal
        override fun toArray(): Array<Any?> = arrayOf("literal", literal)
        override fun evaluate(feature: Feature, zoom: Double): Any? = literal
    }

    class Interpolator(operator: String) : Expression(operator)

    /** An input/output pair of match, step and interpolate. */
    class Stop(internal val input: Any, internal val output: Any)

    companion object {
        private fun same(a: Any?, b: Any?): Boolean =
            if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

        private fun json(value: Any?): String = when (value) {
            is Array<*> -> value.joinToString(",", "[", "]") { json(it) }
            is String -> JSONArray().put(value).toString().removeSurrounding("[", "]")
            else -> value.toString()
        }

        private fun asExpression(value: Any): Expression = value as? Expression ?: literal(value)

        private fun stopArguments(stops: Array<out Stop>): Array<Expression> =
            stops.flatMap { listOf(asExpression(it.input), asExpression(it.output)) }.toTypedArray()

        @JvmStatic fun literal(value: Any): Expression = ExpressionLiteral(value)
        @JvmStatic fun get(key: String): Expression = Expression("get", literal(key))
        @JvmStatic fun has(key: String): Expression = Expression("has", literal(key))
        @JvmStatic fun not(input: Expression): Expression = Expression("!", input)
        @JvmStatic fun eq(compareOne: Expression, compareTwo: String): Expression =
            Expression("==", compareOne, literal(compareTwo))
        @JvmStatic fun geometryType(): Expression = Expression("geometry-type")
        @JvmStatic fun zoom(): Expression = Expression("zoom")
        @JvmStatic fun linear(): Interpolator = Interpolator("linear")
        @JvmStatic fun stop(stop: Any, value: Any): Stop = Stop(stop, value)

        @JvmStatic
        fun match(input: Expression, defaultOutput: Expression, vararg stops: Stop): Expression =
            Expression("match", input, *stopArguments(stops), defaultOutput)

        @JvmStatic
        fun step(input: Expression, defaultOutput: Expression, vararg stops: Stop): Expression =
            Expression("step", input, defaultOutput, *stopArguments(stops))

        @JvmStatic
        fun interpolate(interpolation: Interpolator, number: Expression, vararg stops: Stop): Expression =
            Expression("interpolate", interpolation, number, *stopArguments(stops))
    }
}
