// Stand-in for the Facebook and Twitter sign-in services, which can't be reached from here: the pages
// of their sign-in dialogs, the Graph API calls the app makes, Twitter's OAuth 1.0a endpoints and the
// status update, the profile pictures, and the checks parse-server's auth adapters (auth-*.js) make.
// parse-server loads this file as its express middleware (start.sh: --middleware), so it answers on
// 127.0.0.1:1337 under /facebook/ and /twitter/. Facebook's SDK calls only https://graph.<domain> and
// https://m.<domain>, so the Facebook part also listens on https://127.0.0.1:1443 with the certificate
// start.sh makes (tls.p12); the app's resources point the SDK there.
// People's accounts live in memory: POST /facebook/accounts or /twitter/accounts makes one (someone
// who has an account with the service), GET .../accounts/:id shows it with what the app posted.
const crypto = require('crypto');
const express = require('express');
const fs = require('fs');
const https = require('https');
const path = require('path');
const zlib = require('zlib');
const oauth1 = require('./oauth1');

const FACEBOOK_APP_ID = process.env.FACEBOOK_APP_ID;
const [TWITTER_KEY, TWITTER_SECRET] = (process.env.TWITTER_CONSUMER || ':').split(':');

const facebook = { accounts: {}, tokens: {} };
const twitter = { accounts: {}, requestTokens: {}, tokens: {} };

const newId = () => String(100000000 + crypto.randomInt(900000000));
const newToken = () => crypto.randomBytes(16).toString('hex');
// A login (email, screen name) names one account.
function taken(accounts, key, value, res) {
  const used = !value || Object.values(accounts).some(a => a[key] === value);
  if (used) {
    res.status(409).json({ error: `${key} missing or taken` });
  }
  return used;
}
const findAccount = (accounts, key, value, password) =>
  Object.values(accounts).find(a => a[key] === value && a.password === password);

// A one-colour PNG of 8x8 pixels, its colour taken from the account id.
function picture(id) {
  const chunk = (type, data) => {
    const body = Buffer.concat([Buffer.from(type), data]);
    const out = Buffer.alloc(body.length + 8);
    out.writeUInt32BE(data.length, 0);
    body.copy(out, 4);
    out.writeUInt32BE(zlib.crc32(body), body.length + 4);
    return out;
  };
  const rgb = crypto.createHash('md5').update(String(id)).digest().subarray(0, 3);
  const header = Buffer.alloc(13);
  header.writeUInt32BE(8, 0);
  header.writeUInt32BE(8, 4);
  header[8] = 8;
  header[9] = 2;
  const row = Buffer.concat([Buffer.from([0]), ...Array(8).fill(rgb)]);
  return Buffer.concat([Buffer.from('89504e470d0a1a0a', 'hex'), chunk('IHDR', header),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(8).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

function signInPage(res, fields) {
  res.type('html').send('<form method="post">' +
    fields.map(f => `<input name="${f}" type="${f === 'password' ? 'password' : 'text'}">`).join('') +
    '<button>Sign in</button></form>');
}

// ---------------------------------------------------------------------------------------- Facebook
const fb = express.Router();
// Graph takes "v2.5//id/likes" (as the app asks for it) as "v2.5/id/likes".
fb.use((req, res, next) => {
  req.url = req.url.replace(/^[^?]*/, p => p.replace(/\/{2,}/g, '/'));
  next();
});
fb.use(express.json());
fb.use(express.urlencoded({ extended: false }));

fb.post('/accounts', (req, res) => {
  if (taken(facebook.accounts, 'email', req.body.email, res)) {
    return;
  }
  const id = newId();
  facebook.accounts[id] = { id, ...req.body, granted: [], actions: [] };
  res.json({ id });
});
fb.get('/accounts/:id', (req, res) => res.json(facebook.accounts[req.params.id] || {}));

// The login dialog: a sign-in form; signing in grants the scopes asked for and sends the browser to
// redirect_uri with the token, as the SDK's web dialog expects.
fb.get('/:version/dialog/oauth', (req, res) => signInPage(res, ['email', 'password']));
fb.post('/:version/dialog/oauth', (req, res) => {
  const q = req.query;
  const account = findAccount(facebook.accounts, 'email', req.body.email, req.body.password);
  if (q.client_id !== FACEBOOK_APP_ID || !account) {
    return res.redirect(`${q.redirect_uri}#error=access_denied&error_code=200`
      + `&error_message=${encodeURIComponent(account ? 'Unknown app' : 'Wrong email or password')}`);
  }
  for (const scope of String(q.scope || '').split(',').filter(Boolean)) {
    if (!account.granted.includes(scope)) {
      account.granted.push(scope);
    }
  }
  const token = newToken();
  facebook.tokens[token] = account.id;
  // signed_request is "signature.payload" in base64url; the SDK decodes the payload with the plain
  // base64 alphabet, so a nonce is chosen that leaves out '-', '_' and padding.
  let payload;
  for (let nonce = 0; !payload || /[-_]/.test(payload); nonce++) {
    const json = JSON.stringify({ algorithm: 'HMAC-SHA256', user_id: account.id, nonce,
      issued_at: Math.floor(Date.now() / 1000) });
    payload = Buffer.from(json.padEnd(Math.ceil(json.length / 3) * 3)).toString('base64url');
  }
  const signature = crypto.createHmac('sha256', FACEBOOK_APP_ID).update(payload).digest('base64url');
  res.redirect(`${q.redirect_uri}#access_token=${token}&expires_in=5184000`
    + `&granted_scopes=${account.granted.join(',')}&denied_scopes=`
    + `&signed_request=${signature}.${payload}&e2e=${encodeURIComponent(q.e2e || '')}`);
});

fb.get('/:id/picture', (req, res) => res.type('png').send(picture(req.params.id)));

// Graph API: the token comes as the access_token parameter; "me" names the token's account.
function graphError(res, status, code, message) {
  res.status(status).json({ error: { message, type: 'OAuthException', code } });
}
fb.use('/:version', (req, res, next) => {
  const account = facebook.accounts[facebook.tokens[req.query.access_token || (req.body || {}).access_token]];
  if (!account) {
    return graphError(res, 400, 190, 'Invalid OAuth access token.');
  }
  req.account = account;
  next();
});
const own = (req, res, next) => ['me', req.account.id].includes(req.params.user)
  ? next() : graphError(res, 403, 200, 'Requires extended permission for another user.');
const needs = (permission) => (req, res, next) => req.account.granted.includes(permission)
  ? next() : graphError(res, 403, 200, `Requires extended permission: ${permission}`);

fb.get('/:version/:user', own, (req, res) => {
  const fields = String(req.query.fields || 'id,name').split(',').map(f => f.trim());
  const answer = {};
  for (const field of fields) {
    if (['id', 'name', 'email', 'gender'].includes(field) && req.account[field] !== undefined) {
      answer[field] = req.account[field];
    }
  }
  res.json(answer);
});
fb.get('/:version/:user/permissions', own, (req, res) =>
  res.json({ data: req.account.granted.map(permission => ({ permission, status: 'granted' })) }));
fb.get('/:version/:user/likes', own, needs('user_likes'), (req, res) => {
  const likes = req.account.likes || [];
  const from = Number(req.query.after || 0);
  const data = likes.slice(from, from + Number(req.query.limit || 25));
  const cursors = data.length ? { before: String(from), after: String(from + data.length) } : {};
  res.json({ data, paging: { cursors } });
});
// An Open Graph action (e.g. me/<namespace>:send): kept on the account.
fb.post('/:version/:user/:action', own, needs('publish_actions'), (req, res) => {
  const id = newId();
  const { access_token, ...params } = req.query;
  req.account.actions.push({ id, action: req.params.action, params });
  res.json({ id });
});

// ----------------------------------------------------------------------------------------- Twitter
const tw = express.Router();
tw.use(express.json());
tw.use(express.urlencoded({ extended: false }));

tw.post('/accounts', (req, res) => {
  if (taken(twitter.accounts, 'screen_name', req.body.screen_name, res)) {
    return;
  }
  const id = newId();
  twitter.accounts[id] = { id, ...req.body, tweets: [] };
  res.json({ id });
});
tw.get('/accounts/:id', (req, res) => res.json(twitter.accounts[req.params.id] || {}));

// Checks the OAuth 1.0a signature with the app's consumer secret and the secret of the token used.
function signed(tokens) {
  return (req, res, next) => {
    const params = oauth1.authorization(req.get('authorization'));
    const token = params.oauth_token ? tokens[params.oauth_token] : {};
    const url = `${req.protocol}://${req.get('host')}${req.baseUrl}${req.path}`;
    const all = { ...req.query, ...(req.is('application/x-www-form-urlencoded') ? req.body : {}), ...params };
    if (params.oauth_consumer_key !== TWITTER_KEY || !token
        || oauth1.signature(req.method, url, all, TWITTER_SECRET, token.secret) !== params.oauth_signature) {
      return res.status(401).json({ errors: [{ code: 32, message: 'Could not authenticate you.' }] });
    }
    req.oauth = params;
    req.token = token;
    next();
  };
}

tw.post('/oauth/request_token', signed({}), (req, res) => {
  const token = newToken();
  twitter.requestTokens[token] = { secret: newToken(), callback: req.oauth.oauth_callback };
  res.type('application/x-www-form-urlencoded').send(
    `oauth_token=${token}&oauth_token_secret=${twitter.requestTokens[token].secret}&oauth_callback_confirmed=true`);
});
tw.get('/oauth/authenticate', (req, res) => signInPage(res, ['screen_name', 'password']));
tw.post('/oauth/authenticate', (req, res) => {
  const request = twitter.requestTokens[req.query.oauth_token];
  const account = findAccount(twitter.accounts, 'screen_name', req.body.screen_name, req.body.password);
  if (!request || !account) {
    return res.status(401).type('html').send('Wrong screen name or password');
  }
  request.account = account.id;
  request.verifier = newToken();
  res.redirect(`${request.callback}?oauth_token=${req.query.oauth_token}&oauth_verifier=${request.verifier}`);
});
tw.post('/oauth/access_token', signed(twitter.requestTokens), (req, res) => {
  if (!req.token.verifier || req.token.verifier !== req.oauth.oauth_verifier) {
    return res.status(401).send('Invalid verifier');
  }
  delete twitter.requestTokens[req.oauth.oauth_token];
  const token = newToken();
  const account = twitter.accounts[req.token.account];
  twitter.tokens[token] = { secret: newToken(), account: account.id };
  res.type('application/x-www-form-urlencoded').send(`oauth_token=${token}`
    + `&oauth_token_secret=${twitter.tokens[token].secret}&user_id=${account.id}&screen_name=${account.screen_name}`);
});
tw.get('/1.1/account/verify_credentials.json', signed(twitter.tokens), (req, res) => {
  const account = twitter.accounts[req.token.account];
  res.json({ id_str: account.id, screen_name: account.screen_name });
});
tw.post('/1.1/statuses/update.json', signed(twitter.tokens), (req, res) => {
  const tweet = { id_str: newId(), text: req.body.status };
  twitter.accounts[req.token.account].tweets.push(tweet);
  res.json(tweet);
});
tw.get('/:screenName/profile_image', (req, res) => res.type('png').send(picture(req.params.screenName)));

const services = express.Router();
services.use('/facebook', fb);
services.use('/twitter', tw);

const pfx = path.join(__dirname, 'tls.p12');
if (fs.existsSync(pfx)) {
  https.createServer({ pfx: fs.readFileSync(pfx), passphrase: 'spray-local' }, express().use(fb))
    .on('error', e => console.error(`Facebook stand-in: no https listener: ${e.message}`))
    .listen(1443, '127.0.0.1');
}

module.exports = services;
