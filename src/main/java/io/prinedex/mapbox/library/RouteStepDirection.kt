/*
 * Lists the maneuvers that can be given for a route step. The helpers sort them into level changes
 * (only the UP and DOWN values, not EXIT), turns (STRAIGHT and the left, right and turn-around
 * values, not START or FINISH) and level-change exits. The companion versions accept null and
 * return false for it. Both lists are built anew on every call.
 */
package io.prinedex.mapbox.library

enum class RouteStepDirection {
    START,
    TURN_AROUND,
    HARD_LEFT,
    LEFT,
    SLIGHT_LEFT,
    STRAIGHT,
    SLIGHT_RIGHT,
    RIGHT,
    HARD_RIGHT,
    UP_ELEVATOR,
    UP_ESCALATOR,
    UP_STAIRS,
    DOWN_ELEVATOR,
    DOWN_ESCALATOR,
    DOWN_STAIRS,
    EXIT_ELEVATOR,
    EXIT_ESCALATOR,
    EXIT_STAIRS,
    FINISH
    ;

    fun isLevelChange(): Boolean {
        return getLevelChangeList().contains(this)
    }

    fun isTurn(): Boolean {
        return getTurnList().contains(this)
    }

    fun isLevelChangeExit(): Boolean {
        return this == EXIT_ELEVATOR || this == EXIT_ESCALATOR || this == EXIT_STAIRS
    }

    companion object {
        fun getLevelChangeList(): List<RouteStepDirection> {
            return listOf(DOWN_ELEVATOR, DOWN_ESCALATOR, DOWN_STAIRS, UP_ELEVATOR, UP_ESCALATOR, UP_STAIRS)
        }

        fun isLevelChange(direction: RouteStepDirection?): Boolean {
            return getLevelChangeList().contains(direction)
        }

        fun getTurnList(): List<RouteStepDirection> {
            return listOf(TURN_AROUND, HARD_LEFT, LEFT, SLIGHT_LEFT, STRAIGHT, SLIGHT_RIGHT, RIGHT, HARD_RIGHT)
        }

        fun isTurn(direction: RouteStepDirection?): Boolean {
            return getTurnList().contains(direction)
        }
    }
}
