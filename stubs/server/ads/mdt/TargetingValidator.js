/* Stand-in for the ad service's targeting script: an expression is comparisons
   "key == value" / "key != value" joined by "&&" and "||", checked against the key-values; the result is reported.
   The SDK joins the saved file's lines with no separator: block comments only, and every statement ends with ";". */
var cq = {isTargetingExpressionMatch: function (expression, keyValues) {
  var match = expression.split('||').some(function (any) {
    return any.split('&&').every(function (term) {
      var m = term.trim().match(/^(\w+)\s*(==|!=)\s*["']?([^"']*)["']?$/);
      if (!m) return false;
      var value = keyValues[m[1]] === undefined ? undefined : String(keyValues[m[1]]);
      return m[2] === '==' ? value === m[3] : value !== m[3];
    });
  });
  tvjsInterface.onMatchTargetingExpression(match);
}};
