/*
 * Builds the comment feature's objects: a repository singleton over the remote data source
 * singleton, a new comments use case per call that shares that repository, a new app-info use
 * case, and the shared handler.
 */
package com.xiaomi.appuniverse.ui.comment;

import com.xiaomi.appuniverse.ui.comment.data.CommentsRepository;
import com.xiaomi.appuniverse.ui.comment.data.remote.CommentsRemoteDataSource;
import com.xiaomi.appuniverse.ui.comment.domain.usecase.GetAppCommentsUseCase;
import com.xiaomi.appuniverse.ui.comment.domain.usecase.GetAppInfoUseCase;
import com.xiaomi.appuniverse.ui.comment.domain.usecase.UseCaseHandler;

public class Injection {

    public static CommentsRepository provideCommentsRepository() {
        // getInstance keeps the first data source it was given, so later calls here return that
        // same repository.
        return CommentsRepository.getInstance(CommentsRemoteDataSource.getInstance());
    }

    public static GetAppCommentsUseCase provideGetAppCommentsUseCase() {
        return new GetAppCommentsUseCase(provideCommentsRepository());
    }

    public static GetAppInfoUseCase provideGetAppInfoUseCase() {
        return new GetAppInfoUseCase();
    }

    public static UseCaseHandler provideUseCaseHandler() {
        return UseCaseHandler.getInstance();
    }
}
