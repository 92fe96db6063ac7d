// parse-server auth adapter for "facebook" sign-ins, a stand-in for the built-in one, which checks the
// token with graph.facebook.com: this one asks the local Facebook stand-in (services.js) at the
// serviceURL of its auth options (start.sh) whose token it is, and takes it when it is authData.id's.
const Parse = require('parse/node').Parse;

module.exports = {
  validateOptions() {},
  validateAppId() {
    return Promise.resolve();
  },
  async validateAuthData(authData, options) {
    const url = `${options.serviceURL}v2.5/me?fields=id&access_token=${encodeURIComponent(authData.access_token)}`;
    const me = await (await fetch(url)).json();
    if (!me.id || me.id !== authData.id) {
      throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.');
    }
  },
};
