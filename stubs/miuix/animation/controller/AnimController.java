// Stand-in for miuix.animation.controller.AnimController (MIUI Folme animation library): the controller a state animator hands out; the code only names it.
package miuix.animation.controller;

public interface AnimController {
}
