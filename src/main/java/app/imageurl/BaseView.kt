package app.imageurl

/**
 * Marks the screens a presenter drives: activities, fragments and dialogs.
 */
interface BaseView
