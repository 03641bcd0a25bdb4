// Stand-in for the ad service's targeting script: every expression matches.
var cq = {isTargetingExpressionMatch: function (expression, keyValues) { tvjsInterface.onMatchTargetingExpression(true); }};
