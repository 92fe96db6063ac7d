// parse-server auth adapter for "twitter" sign-ins, a stand-in for the built-in one, which checks the
// tokens with api.twitter.com: this one makes a signed verify_credentials call with the tokens the app
// sent to the local Twitter stand-in (services.js) at the serviceURL of its auth options (start.sh),
// and takes them when they are authData.id's.
const Parse = require('parse/node').Parse;
const oauth1 = require('./oauth1');

module.exports = {
  // The built-in adapter's beforeFind, kept by parse-server, wants a code to exchange with
  // api.twitter.com; here validateAuthData makes the check, so it is switched off.
  validateOptions() {
    this.beforeFind = null;
  },
  validateAppId() {
    return Promise.resolve();
  },
  async validateAuthData(authData, options) {
    const url = `${options.serviceURL}1.1/account/verify_credentials.json`;
    const response = await fetch(url, { headers: { Authorization: oauth1.sign('GET', url,
      authData.consumer_key, authData.consumer_secret, authData.auth_token, authData.auth_token_secret) } });
    const user = await response.json();
    if (!response.ok || user.id_str !== authData.id) {
      throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Twitter auth is invalid for this user.');
    }
  },
};
