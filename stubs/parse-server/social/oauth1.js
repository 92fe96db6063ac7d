// OAuth 1.0a (RFC 5849) HMAC-SHA1 signing, shared by the Twitter stand-in (services.js), which checks
// the app's signed requests, and by the Twitter auth adapter (auth-twitter.js), which signs its check.
const crypto = require('crypto');

const encode = s => encodeURIComponent(String(s)).replace(/[!'()*]/g, c => '%' + c.charCodeAt(0).toString(16).toUpperCase());

// The oauth_* parameters of an "Authorization: OAuth k="v", ..." header.
function authorization(header) {
  const params = {};
  for (const [, key, value] of String(header || '').matchAll(/(oauth_\w+)="([^"]*)"/g)) {
    params[key] = decodeURIComponent(value);
  }
  return params;
}

function signature(method, url, params, consumerSecret, tokenSecret) {
  const pairs = Object.entries(params).filter(([k]) => k !== 'oauth_signature' && k !== 'realm')
    .map(([k, v]) => [encode(k), encode(v)]).sort((a, b) => (a[0] === b[0] ? (a[1] < b[1] ? -1 : 1) : (a[0] < b[0] ? -1 : 1)));
  const base = [method.toUpperCase(), encode(url), encode(pairs.map(p => p.join('=')).join('&'))].join('&');
  return crypto.createHmac('sha1', encode(consumerSecret) + '&' + encode(tokenSecret || ''))
    .update(base).digest('base64');
}

// The Authorization header of a request signed with the consumer's and the token's secrets.
function sign(method, url, consumerKey, consumerSecret, token, tokenSecret) {
  const params = { oauth_consumer_key: consumerKey, oauth_nonce: crypto.randomBytes(8).toString('hex'),
    oauth_signature_method: 'HMAC-SHA1', oauth_timestamp: String(Math.floor(Date.now() / 1000)),
    oauth_version: '1.0', ...(token ? { oauth_token: token } : {}) };
  params.oauth_signature = signature(method, url, params, consumerSecret, tokenSecret);
  return 'OAuth ' + Object.entries(params).map(([k, v]) => `${k}="${encode(v)}"`).join(', ');
}

module.exports = { authorization, signature, sign };
