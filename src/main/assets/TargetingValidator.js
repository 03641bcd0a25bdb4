// Stand-in for the ad service's bundled targeting script (used until one is downloaded): every expression matches.
var cq = {isTargetingExpressionMatch: function (expression, keyValues) { tvjsInterface.onMatchTargetingExpression(true); }};
